/*
 * Lets the user pick a Bluetooth device. Paired devices are listed at start, and newly found ones
 * are listed after a scan. Each row reads "name\naddress". Tapping a real row ends the activity
 * with RESULT_OK and the address and name in the IMPRESSORA_MAC and NOME_IMPRESSORA extras.
 * Leaving any other way keeps the RESULT_CANCELED set in onCreate. The receiver registered in
 * onCreate feeds discovery results into the new-devices list and is unregistered in onDestroy.
 */
package br.com.melsatix.gui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.melsatix.R;

import com.zj.btsdk.BluetoothService;

import java.util.Set;

public class SelecaoBluetoothActivity extends Activity {

    /**
     * Extra keys the caller uses to read the chosen address and name from the result Intent.
     */
    public static String IMPRESSORA_MAC = "IMPRESSORA_MAC";
    public static String NOME_IMPRESSORA = "NOME_IMPRESSORA";

    private BluetoothService m_bluetoothService;
    private ArrayAdapter<String> newDevicesArrayAdapter;
    private View scan;

    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            String row = ((TextView) view).getText().toString();
            // Placeholder rows carry no address, so tapping them does nothing.
            if (row.equals(getString(R.string.nenhum_pareado))
                    || row.equals(getString(R.string.nenhum_encontrado))) {
                return;
            }
            // Make sure we're not doing discovery anymore
            m_bluetoothService.cancelDiscovery();

            // Get the device MAC address, which is the last 17 chars in the View

            String info = ((TextView) view).getText().toString();
            // A Bluetooth address in text form is 17 characters (six hex pairs and five colons).
            // The name is everything before it minus the newline, so "P\n" plus 17 characters
            // gives name "P".
            String mac = info.substring(info.length() - 17);
            String name = info.substring(0, info.length()-18);

            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(IMPRESSORA_MAC, mac);
            intent.putExtra(NOME_IMPRESSORA, name);

            // Set result and finish this Activity
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Bonded devices are skipped because onCreate already listed them in the
                    // paired list.
                    newDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setTitle(R.string.selecione_dispositivo);
                // Brings back the scan button that its own click hid, allowing another scan.
                scan.setVisibility(View.VISIBLE);
                if (newDevicesArrayAdapter.getCount() == 0) {
                    String noDevices = getResources().getString(
                            R.string.nenhum_encontrado).toString();
                    // Shows a placeholder when a scan found nothing, which the click listener then
                    // ignores.
                    newDevicesArrayAdapter.add(noDevices);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecao_bluetooth);
        // Default result, so back or any other exit reports cancellation.
        setResult(Activity.RESULT_CANCELED);
        scan = findViewById(R.id.button_scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDiscovery();
                view.setVisibility(View.GONE);
            }
        });
        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(
                this.getBaseContext(), R.layout.bluetooth_name);

        newDevicesArrayAdapter = new ArrayAdapter<String>(
                this.getBaseContext(), R.layout.bluetooth_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(deviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(deviceClickListener);

        // Register for broadcasts when a device is discovered and when discovery has finished
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before any scan can start, so no ACTION_FOUND broadcast is missed.
        this.registerReceiver(broadcastReceiver, filter);

        // Get a set of currently paired devices
        m_bluetoothService = new BluetoothService(this.getBaseContext(), null);
        Set<BluetoothDevice> pairedDevices = m_bluetoothService.getPairedDev();

        // If there are paired devices, add each one to the
        // ArrayAdapter
        if (pairedDevices.size() > 0) {

            findViewById(R.id.title_paired_devices).setVisibility(
                    View.VISIBLE);

            // Each row joins the name and address with a newline, the layout that the click
            // listener splits.
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesArrayAdapter.add(device.getName() + "\n"
                        + device.getAddress());
            }

        } else {

            String noDevices = getResources().getString(
                    R.string.nenhum_pareado).toString();

            pairedDevicesArrayAdapter.add(noDevices);

        }
    }

    private void doDiscovery() {
        // Indicate scanning in the title
        setTitle(R.string.procurando);

        findViewById(R.id.title_new_devices).setVisibility(
                View.VISIBLE);

        // Any scan already running is cancelled first, so the new request starts a fresh
        // discovery.
        if (m_bluetoothService.isDiscovering()) {
            m_bluetoothService.cancelDiscovery();
        }

        // Request discovery
        m_bluetoothService.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        // Discovery is not tied to this activity, so it is stopped here. The receiver is then
        // unregistered to match the registration in onCreate.
        if (m_bluetoothService != null) {
            m_bluetoothService.cancelDiscovery();
            m_bluetoothService = null;
        }

        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
