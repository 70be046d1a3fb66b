/*
 * Drives the home screen of the point-of-sale app: a sidebar menu, buttons that open sales,
 * payment, report and pending-sale screens, and a pager of alert cards. onCreate builds the
 * permission list, wires the listeners, registers the USB receiver and starts the product sync.
 * onResume binds the terminal's Poynt or Carbon services, starts the licence, backup, emissor and
 * stock tasks, and rebuilds the alerts. onPause undoes those bindings and cancels the product
 * sync. The background tasks hold the activity through a WeakReference and talk to the web
 * helpers. Shared state lives in ConfiguracoesDB keys such as "licen.activated", which the UI
 * reads back to enable the pay button.
 */
package br.com.melsatix.gui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.quaneren.posmp_api.connection.Connectivity;
import br.com.quaneren.posmp_api.printer.Printer;
import br.com.quaneren.posmp_api.socket.SituationsEnum;
import br.com.quaneren.posmp_api.socket.SocketInformation;
import br.com.melsatix.Flavor;
import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.ProdutosDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Util;

import co.poynt.api.model.Business;
import co.poynt.os.Constants;
import co.poynt.os.model.Intents;
import co.poynt.os.model.PoyntError;
import co.poynt.os.services.v1.IPoyntBusinessReadListener;
import co.poynt.os.services.v1.IPoyntBusinessService;
import co.poynt.os.services.v1.IPoyntInAppBillingService;
import co.poynt.os.services.v1.IPoyntInAppBillingServiceListener;
import co.poynt.os.services.v1.IPoyntReceiptPrintingService;
import co.poynt.os.services.v1.IPoyntSecondScreenService;
import co.poynt.os.services.v1.IPoyntSessionService;
import co.poynt.os.services.v1.IPoyntSessionServiceListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solralio.peripherals.IDirectPrintService;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several guards below (oneClick, the task status checks, the dialog field) stop a second tap or a
 * second lifecycle pass from starting duplicate work.
 */
public class MainActivity extends ActivityDefault {
    /**
     * This request code is used for the runtime permission request, for the USB permission
     * PendingIntent and for the Play services error dialog, so onRequestPermissionsResult sees
     * only the runtime permission results under it.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * A private broadcast action that the USB PendingIntent fires once the user answers a
     * permission prompt; mUsbPlugEvents listens for it to move on to the next queued device.
     */
    private static final String ACTION_USB_DEVICE_PERMISSION = "br.com.melsatix.USB_DEVICE_PERMISSION";
    /**
     * The static list of permissions that checkPermissions and requestPermissions walk; onCreate
     * fills it, adding the Poynt-only entries on Poynt terminals.
     */
    private static ArrayList<String> permissions = new ArrayList<>();
    /**
     * The request code passed to startActivityForResult by OnTokenAcquired; onActivityResult
     * matches it to continue into the sale flow.
     */
    private static final int AUTHORIZATION_CODE = 1993;
    /**
     * Alert fragment ids rebuilt by checkAlertMessages; the pager adapter reads this list
     * directly, so a new adapter is set after each rebuild.
     */
    private final ArrayList<Integer> pages = new ArrayList<>();
    private LinearLayout pagerIndicator;
    private ViewPager viewPager;
    /**
     * Each task reference is kept so that a new run starts only when the previous one is null or
     * FINISHED, and so that onDestroy can cancel it.
     */
    private EmissorUpdateTask taskEmissorUpdate;
    private EmissorGetTask taskEmissorGet;
    private EmissorPasswordTask taskEmissorPassword;
    private BackupTask taskBackup;
    private LicencaTask taskLicenca;
    private ProdutosTask taskProdutos;
    private UpdateEstoqueTask taskUpdateEstoque;
    private Dialog dialog;
    private View sidebar;
    private View pagar;
    private View relatorio;
    private View continuar;

    /**
     * These service handles are public static, so other classes can reach them without a
     * MainActivity reference. Each is set when its connection connects and cleared only in
     * onServiceDisconnected.
     */
    public static IPoyntInAppBillingService billingService;
    public static IDirectPrintService carbonPrintService;
    /**
     * Records whether the Carbon print service was actually bound in onResume, so onPause unbinds
     * only a connection that exists.
     */
    private boolean carbonPrintBound = false;
    public static IPoyntReceiptPrintingService receiptPrintingService;
    public static IPoyntSecondScreenService secondScreenService;
    private final ServiceConnection carbonPrintConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            carbonPrintService = IDirectPrintService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            carbonPrintService = null;
        }
    };
    String userName;
    Account currentAccount = null;
    String accessToken;
    private AccountManager accountManager;
    private IPoyntBusinessService businessService;
    /**
     * A FIFO queue of attached USB devices still waiting for permission. Only the head has a
     * prompt open at any moment.
     */
    private ArrayList<UsbDevice> devices = new ArrayList<>();
    /*
     * Receives attached USB devices and asks permission for each one in turn.
     */
    private BroadcastReceiver mUsbPlugEvents = new BroadcastReceiver() {
        // Handles two actions. On attach, it queues a device that lacks permission and opens a
        // prompt only if the queue was empty. On a permission reply, it drops the answered device
        // and prompts for the next one. Example: device A is attached (size 1, prompt for A), then
        // B is attached (size 2, no prompt). The reply for A removes A, then prompts for B. The
        // reply for B empties the queue and returns.
        public void onReceive(Context context, Intent intent) {

            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            UsbDevice device;
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && usbManager != null) {
                    // One vendor/product id pair is left out of the queue and never gets a
                    // permission request.
                    if (!usbManager.hasPermission(device) && !(device.getVendorId() == 0x424 && device.getProductId() == 0xec00)) {
                        devices.add(device);

                        if (devices.size() == 1) {
                            Intent intentRequestPerm = new Intent(ACTION_USB_DEVICE_PERMISSION);
                            intentRequestPerm.putExtra(UsbManager.EXTRA_DEVICE, device);
                            usbManager.requestPermission(device, PendingIntent.getBroadcast(getBaseContext(), REQUEST_PERMISSIONS, intentRequestPerm, PendingIntent.FLAG_UPDATE_CURRENT));
                        }
                    }
                }
            } else if (ACTION_USB_DEVICE_PERMISSION.equals(action)) {
                UsbDevice deviceRemove = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                devices.remove(deviceRemove);

                // When the queue is empty, every pending device has been answered and there is
                // nothing left to prompt for.
                if (devices.isEmpty()) {
                    return;
                }

                if (usbManager != null) {
                    UsbDevice dev = devices.get(0);
                    Intent intentRequestPerm = new Intent(ACTION_USB_DEVICE_PERMISSION);
                    intentRequestPerm.putExtra(UsbManager.EXTRA_DEVICE, dev);
                    usbManager.requestPermission(dev, PendingIntent.getBroadcast(getBaseContext(), REQUEST_PERMISSIONS, intentRequestPerm, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        }
    };
    private IPoyntBusinessReadListener businessReadServiceListener = new IPoyntBusinessReadListener.Stub() {
        @Override
        public void onResponse(Business business, PoyntError poyntError) {

        }
    };
    /**
     * Once bound, the business service is asked for the business record right away; a
     * RemoteException shows a connection alert instead.
     */
    private ServiceConnection businessServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            businessService = IPoyntBusinessService.Stub.asInterface(service);
            try {
                businessService.getBusiness(businessReadServiceListener);
            } catch (RemoteException re) {
                toastLong(R.string.alert_poynt_connection);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            businessService = null;
        }
    };
    /*
     * Called when some response from Poynt Session Service is received.
     */
    private IPoyntSessionServiceListener sessionServiceListener = new IPoyntSessionServiceListener.Stub() {
        @Override
        public void onResponse(Account account, PoyntError poyntError) {

            // Stores the logged-in Poynt account. A null account clears it, which makes the sale
            // button go through the unknown-account login path.
            if (account != null) {
                currentAccount = account;
                userName = account.name;
            } else {
                currentAccount = null;
                userName = null;
            }

        }
    };
    private ServiceConnection sessionConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            sessionService = IPoyntSessionService.Stub.asInterface(service);
            try {
                // Asks for the current user as soon as the session service connects; the answer
                // arrives asynchronously in sessionServiceListener.
                sessionService.getCurrentUser(sessionServiceListener);
            } catch (Exception re) {
                toastLong(R.string.alert_poynt_connection);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            sessionService = null;
        }
    };
    private IPoyntSessionService sessionService;
    /*
     * Connection to the Poynt second screen service.
     */
    private ServiceConnection secondScreenConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            secondScreenService = IPoyntSecondScreenService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            secondScreenService = null;
        }
    };
    /*
     * Connection to the Poynt receipt printing service.
     */
    private ServiceConnection receiptPrintingConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            receiptPrintingService = IPoyntReceiptPrintingService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            receiptPrintingService = null;
        }
    };
    private ServiceConnection billingConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IPoyntInAppBillingService.Stub.asInterface(service);
            // The subscription check runs only after the billing service is connected, because it
            // needs billingService to be non-null.
            checkSubscriptionStatus();
        }

        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };
    /**
     * Counts permission request rounds. checkPermissions resets it to 0, and requestPermissions
     * stops asking at 50.
     */
    private int requestCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The base permissions that every device must hold before checkPermissions stops showing
        // its dialog.
        permissions.addAll(Arrays.asList(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                "android.permission.USE_CREDENTIALS", Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // The home title-bar button and the Poynt service permissions are added only on Poynt
        // terminals.
        if (isPoyntTerminal()) {
            findViewById(R.id.titlebar_home).setVisibility(View.VISIBLE);
            permissions.add(Manifest.permission.LOCATION_HARDWARE);
            permissions.addAll(Arrays.asList(
                    "poynt.permission.BUSINESS_SERVICE", "com.poynt.store.BILLING", "poynt.permission.TRANSACTION_SERVICE", "poynt.permission.CARD_READER",
                    "poynt.permission.SECOND_SCREEN_SERVICE", "poynt.permission.CASH_REGISTER_SERVICE", "poynt.permission.RECEIPT_PRINTING_SERVICE",
                    "poynt.permission.EMAIL_SERVICE", "poynt.permission.CUSTOMER_SERVICE", "poynt.permission.OFFLINE_SERVICE"));
        }

        accountManager = AccountManager.get(this);

        // The version text, the app link and the support mail are joined with line breaks into the
        // single mail TextView.
        String version = "1.01.28";
        version += "\n" + getString(R.string.app_link) + "\n" + getString(R.string.app_mail_atendimento);
        ((TextView) findViewById(R.id.mail)).setText(version);

        setListeners();

        // register a broadcast receiver for USB permission
        IntentFilter userFilter = new IntentFilter();
        userFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        userFilter.addAction(ACTION_USB_DEVICE_PERMISSION);
        // Registered here and unregistered in onDestroy, so the USB receiver lives for the whole
        // activity rather than only while it is resumed.
        registerReceiver(mUsbPlugEvents, userFilter);

        // The argument false makes the first sync run at once. The onResume run passes true, which
        // waits 15 minutes first.
        if (taskProdutos == null || taskProdutos.getStatus().equals(AsyncTask.Status.FINISHED)) {
            taskProdutos = new ProdutosTask(this);
            taskProdutos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        }

        // The printer singleton is requested at most while the attempt counter is below 2.
        // Connectivity is built only when a printer instance was obtained.
        if (printer == null && tentativasInstancePrinter < 2) {
            tentativasInstancePrinter++;
            printer = Printer.getInstance(getApplicationContext());
            if (printer != null) {
                connectivity = new Connectivity(getApplicationContext());
            }
        }
    }

    /**
     * Looks up the views and attaches every click and page listener. It must run after
     * setContentView, and it assigns sidebar, pagar, relatorio and continuar, which onResume and
     * onBackPressed later use.
     */
    private void setListeners() {
        sidebar = findViewById(R.id.sidebar);
        View.OnClickListener clickShowSidebar = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sidebar.setVisibility(View.VISIBLE);
            }
        };
        findViewById(R.id.titlebar_menu).setOnClickListener(clickShowSidebar);
        findViewById(R.id.titlebar_title).setOnClickListener(clickShowSidebar);
        findViewById(R.id.titlebar_home).setOnClickListener(clickBack);

        findViewById(R.id.sidebar_back).setOnClickListener(clickBack);
        findViewById(R.id.div1).setOnClickListener(clickHideKeyboard);
        findViewById(R.id.div2).setOnClickListener(clickHideKeyboard);

        findViewById(R.id.inicio).setOnClickListener(clickBack);

        findViewById(R.id.fiscal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // oneClick filters repeated taps. The menu opens right away, while the emissor
                // password check runs in the background at most once per 60 seconds, and only when
                // online, activated and not already running. Example: a tap 30 s after the last
                // check only opens the menu.
                if (oneClick()) {
                    onClickMenu(1);
                    if (SystemClock.elapsedRealtime() - lastCheckPassword > 60 * 1000 && Util.isConnected(MainActivity.this)) {
                        if (Util.isActivated()) {
                            if (taskEmissorPassword == null || taskEmissorPassword.getStatus().equals(AsyncTask.Status.FINISHED)) {
                                // The timestamp is set before the task starts, so a quick second
                                // tap within the minute is throttled even while the first check is
                                // running.
                                lastCheckPassword = SystemClock.elapsedRealtime();
                                taskEmissorPassword = new EmissorPasswordTask(MainActivity.this);
                                taskEmissorPassword.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }
            }
        });

        findViewById(R.id.caixa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    onClickMenu(2);
                }
            }
        });

        findViewById(R.id.produtos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    // An empty owner password means the products screen opens without a prompt.
                    // Otherwise a dialog asks for the password first.
                    final String password = ConfiguracoesDB.obter("password.owner", "");

                    if (password.equals("")) {
                        startActivity(new Intent(MainActivity.this, ProdutosActivity.class));

                        // On the tablet landscape layout the new screen replaces this one without
                        // animation, because this activity finishes itself.
                        if (getResources().getBoolean(R.bool.isTabletLand)) {
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    } else {
                        dialog = new Dialog(MainActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_senha);
                        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (oneClick()) {
                                    try {
                                        String pass = ((EditText) dialog.findViewById(R.id.dialogEdtSenha)).getText().toString();

                                        // The typed password is hashed with SHA-1 and hex-encoded
                                        // in upper case, and the result must equal the stored
                                        // "password.owner" value exactly. An unavailable algorithm
                                        // is ignored, and the dialog simply stays open.
                                        MessageDigest digest = MessageDigest.getInstance("SHA1");
                                        digest.update(pass.getBytes());
                                        if (password.equals(Util.bin2hex(digest.digest()).toUpperCase())) {
                                            startActivity(new Intent(MainActivity.this, ProdutosActivity.class));

                                            if (getResources().getBoolean(R.bool.isTabletLand)) {
                                                overridePendingTransition(0, 0);
                                                finish();
                                            }

                                            dialog.dismiss();
                                        } else {
                                            Toast.makeText(MainActivity.this, "Senha incorreta.", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (NoSuchAlgorithmException e) {
                                    }
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });

        findViewById(R.id.clientes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    startActivity(new Intent(MainActivity.this, ClientesActivity.class));

                    if (getResources().getBoolean(R.bool.isTabletLand)) {
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            }
        });

        findViewById(R.id.notas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    startActivity(new Intent(MainActivity.this, NotasActivity.class));

                    if (getResources().getBoolean(R.bool.isTabletLand)) {
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            }
        });

        findViewById(R.id.orcamentos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    startActivity(new Intent(MainActivity.this, OrcamentosActivity.class));

                    if (getResources().getBoolean(R.bool.isTabletLand)) {
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            }
        });

        findViewById(R.id.suporte).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    // On these terminals the support chat opens directly in a WebViewActivity. On
                    // other devices a dialog offers a choice between chat and WhatsApp.
                    if (isLioTerminal() || isPoyntTerminal() || isCarbon10Terminal() || Util.isPOSAndroidTerminal()) {
                        Cursor cEmissor = EmissoresDB.obter(Util.idEmpresa);
                        // "000" is sent when there is no emissor row. The document number is
                        // appended directly after the terminal label in the chat URL.
                        String cnpjcpf = "000";
                        if (cEmissor.moveToFirst()) {
                            cnpjcpf = cEmissor.getString(cEmissor.getColumnIndex("CNPJCPF"));
                        }
                        cEmissor.close();

                        Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                        intent.putExtra("URL_EXTRA", "http://chat.suporte.example/chat.php?v=" + (isPoyntTerminal() ? "Poynt" : isLioTerminal() ? "Lio" : getResources().getString(R.string.app_name)) + cnpjcpf + "&ptl=pt-br");
                        startActivity(intent);
                    } else {
                        // The dialog is stored in the shared dialog field, so onDestroy can
                        // dismiss it and checkPermissions can see that it is showing.
                        dialog = new Dialog(MainActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_suporte);

                        View layoutChat = dialog.findViewById(R.id.layoutChat);
                        layoutChat.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Cursor cEmissor = EmissoresDB.obter(Util.idEmpresa);
                                String cnpjcpf = "000";
                                if (cEmissor.moveToFirst()) {
                                    cnpjcpf = cEmissor.getString(cEmissor.getColumnIndex("CNPJCPF"));
                                }
                                cEmissor.close();

                                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                                intent.putExtra("URL_EXTRA", "http://chat.suporte.example/chat.php?v=" + (isPoyntTerminal() ? "Poynt" : isLioTerminal() ? "Lio" : getResources().getString(R.string.app_name)) + cnpjcpf + "&ptl=pt-br");
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });

                        View layoutWhatsapp = dialog.findViewById(R.id.layoutWhatsapp);
                        layoutWhatsapp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The phone number comes from a string resource and is opened
                                // through a WhatsApp API link with ACTION_VIEW.
                                String number = getResources().getString(R.string.numero_whatsapp);
                                String urlApp = "https://api.whatsapp.com/send?phone=" + number;
                                Intent intentWhatsapp = new Intent(Intent.ACTION_VIEW);
                                intentWhatsapp.setData(Uri.parse(urlApp));
                                startActivity(intentWhatsapp);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });

        findViewById(R.id.btn_venda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    // On Poynt terminals a JWT auth token is requested. With a known account, the
                    // sale screen starts at once while the token arrives in OnTokenAcquired.
                    // Without one, the sale starts only after the login activity returns RESULT_OK
                    // to onActivityResult.
                    if (ActivityDefault.isPoyntTerminal()) {
                        if (currentAccount != null) {
                            accountManager.getAuthToken(currentAccount, "authtoken_jwt", null, MainActivity.this, new OnTokenAcquired(), null);
                            startVendaActivity();
                        } else {
                            /*
                             * Asks the user to log in with Poynt to obtain an authentication token.
                             */
                            accountManager.getAuthToken(Constants.Accounts.POYNT_UNKNOWN_ACCOUNT, "authtoken_jwt", null, MainActivity.this, new OnTokenAcquired(), null);
                        }
                    } else {
                        startVendaActivity();
                    }
                }
            }
        });

        pagar = findViewById(R.id.btn_pagar);
        pagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    startActivity(new Intent(MainActivity.this, FormaPagtoSimplesActivity.class));
                }
            }
        });

        relatorio = findViewById(R.id.btn_relatorio);
        relatorio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    startActivity(new Intent(MainActivity.this, VendasActivity.class));
                }
            }
        });

        continuar = findViewById(R.id.continuar);
        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    // Looks up sales whose status is PRE or PAG. Exactly one such sale opens
                    // directly by its _id, and zero or several open the chooser screen.
                    Cursor c = VendasDB.obterPorStatus("PRE", "PAG");
                    if (c.getCount() == 1) {
                        c.moveToFirst();

                        Intent intent = new Intent(MainActivity.this, VendaActivity.class);
                        intent.putExtra("ID_VENDA", c.getInt(c.getColumnIndex("_id")));
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(MainActivity.this, VendasContinuarActivity.class));
                    }
                    c.close();
                }
            }
        });

        pagerIndicator = (LinearLayout) findViewById(R.id.pager_indicator);
        viewPager = (ViewPager) findViewById(R.id.div3);
        // Keeps the dot indicators in step with the pager: only the dot at the selected position
        // is enabled. With a single page no dots exist, so the loop does nothing.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < pagerIndicator.getChildCount(); i++) {
                    pagerIndicator.getChildAt(i).setEnabled(i == position);
                }
            }
        });
        // Set here so the pager has an adapter from the start; checkAlertMessages sets a fresh one
        // on each resume.
        viewPager.setAdapter(new AlertMessagePagerAdapter(getSupportFragmentManager()));

        findViewById(R.id.chavesPix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneClick()) {
                    startActivity(new Intent(MainActivity.this, ChavesPixActivity.class));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // On phones, back first closes an open sidebar. On the tablet landscape layout, back
        // always goes to the default handling.
        if (sidebar.isShown() && !getResources().getBoolean(R.bool.isTabletLand)) {
            sidebar.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens MenuActivity at the given section (1 fiscal, 2 caixa, as used by the click handlers).
     * On the tablet landscape layout this screen finishes so the menu takes its place.
     */
    private void onClickMenu(int position) {
        Intent i = new Intent(this, MenuActivity.class);
        i.putExtra("br.com.melsatix.MENU", position);
        startActivity(i);

        if (getResources().getBoolean(R.bool.isTabletLand)) {
            overridePendingTransition(0, 0);
            finish();
        } else {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reading the serial number goes over a socket, so it runs on a plain thread. The value is
        // saved only when it differs from "pos.serialNumber", and any failure is silently dropped.
        if (Util.isPOSAndroidTerminal()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String numeroSerie = SocketInformation.sendAndReceiveInformation(getApplicationContext(), SituationsEnum.ATV).getString("SerialNumber");
                        if (!numeroSerie.equals(ConfiguracoesDB.obter("pos.serialNumber"))) {
                            ConfiguracoesDB.salvar("pos.serialNumber", numeroSerie);
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each Poynt bind here is matched by an unbind in onPause under the same isPoyntTerminal
        // check, so the five connections are bound once per resume.
        if (isPoyntTerminal()) {
            // get business service so that activity can read business info
            Intent businessIntent = Intents.getComponentIntent(Intents.COMPONENT_POYNT_BUSINESS_SERVICE);
            bindService(businessIntent, businessServiceConnection, Context.BIND_AUTO_CREATE);

            // get current logged in user
            Intent sessionServiceIntent = Intents.getComponentIntent(Intents.COMPONENT_POYNT_SESSION_SERVICE);
            bindService(sessionServiceIntent, sessionConnection, Context.BIND_AUTO_CREATE);

            // get service to bind to second screen
            Intent secondScreenIntent = Intents.getComponentIntent(Intents.COMPONENT_POYNT_SECOND_SCREEN_SERVICE);
            bindService(secondScreenIntent, secondScreenConnection, Context.BIND_AUTO_CREATE);

            // get service for printing receipts
            Intent receiptPrintingIntent = Intents.getComponentIntent(Intents.COMPONENT_POYNT_RECEIPT_PRINTING_SERVICE);
            bindService(receiptPrintingIntent, receiptPrintingConnection, Context.BIND_AUTO_CREATE);

            // get service for in app purchases
            Intent billingIntent = new Intent("com.poynt.store.PoyntInAppBillingService.BIND");
            billingIntent.setPackage("com.poynt.store");
            bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);
        }

        if (isCarbon10Terminal()) {
            Intent directPrintIntent = new Intent("com.solralio.intent.action.DIRECT_PRINT");
            directPrintIntent.addCategory("com.solralio.intent.category.DIRECT_PRINT");
            List<ResolveInfo> services = getPackageManager().queryIntentServices(directPrintIntent, 0);
            // The Carbon print service is bound only when the intent resolves to exactly one
            // service; zero or several matches leave it unbound and carbonPrintBound false.
            if ((services != null) && (services.size() == 1)) {
                ResolveInfo service = services.get(0);
                String packageName = service.serviceInfo.packageName;
                String serviceName = service.serviceInfo.name;
                ComponentName component = new ComponentName(packageName, serviceName);
                Intent intent = new Intent(directPrintIntent);
                intent.setComponent(component);
                bindService(intent, carbonPrintConnection, Context.BIND_AUTO_CREATE);
                carbonPrintBound = true;
            }
        }

        if (taskLicenca == null || taskLicenca.getStatus().equals(AsyncTask.Status.FINISHED)) {
            // The licence check runs only once READ_PHONE_STATE is granted; otherwise it waits for
            // a later resume or pause after the user grants it.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                taskLicenca = new LicencaTask(this);
                taskLicenca.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // A backup starts only when BackupWeb reports it is available and a "webview" address is
        // configured. The emissor update runs only together with a new backup, and only once
        // activated.
        if (BackupWeb.available() && !"".equals(ConfiguracoesDB.obter("webview"))) {
            if (taskBackup == null || taskBackup.getStatus().equals(AsyncTask.Status.FINISHED)) {
                toastLong(R.string.executando_backup);
                taskBackup = new BackupTask(this);
                taskBackup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                if (Util.isActivated()) {
                    if (taskEmissorUpdate == null || taskEmissorUpdate.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        taskEmissorUpdate = new EmissorUpdateTask(this);
                        taskEmissorUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }

        // This starts a new sync only when the previous one has finished. Because onPause cancels
        // the sync, the run started here usually replaces the cancelled one, and its true argument
        // waits 15 minutes before the first sync.
        if (taskProdutos == null || taskProdutos.getStatus().equals(AsyncTask.Status.FINISHED)) {
            taskProdutos = new ProdutosTask(this);
            taskProdutos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        }

        // Habilita ou desabilita os botões conforme a pré-venda iniciada.
        Cursor cPre = VendasDB.obterPorStatus("PRE", "PAG");
        // While a pre-sale is open, the report button is disabled and the continue button enabled;
        // with none open, it is the other way round.
        Flavor.setRelatorioEnabled(relatorio, cPre.getCount() == 0);
        Flavor.setContinuarEnabled(continuar, cPre.getCount() != 0);
        cPre.close();

        // Runtime permissions exist only from Android M, so the dialog and requests are skipped on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }

        // Only before Lollipop does the security provider need checking and updating through Play
        // services.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            checkSecurityProtocols();
        }

        checkAlertMessages();

        // The pay button reflects the stored licence flag. The stock upload runs only with an
        // active licence, a connection, and either no stored next-run time or one already in the
        // past; UpdateEstoqueTask sets that time to 5 minutes ahead.
        boolean licenseAtiva = Boolean.parseBoolean(ConfiguracoesDB.obter("licen.activated"));
        pagar.setEnabled(licenseAtiva);

        if (licenseAtiva && Util.isConnected(this) && (calendar == null || calendar.getTime().before(Calendar.getInstance().getTime()))) {
            if (taskUpdateEstoque == null || taskUpdateEstoque.getStatus().equals(AsyncTask.Status.FINISHED)) {
                taskUpdateEstoque = new UpdateEstoqueTask(this);
                taskUpdateEstoque.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // When the emissor is not yet activated but has a document number, its data is fetched
        // from the server in the background.
        String activated = ConfiguracoesDB.obter("emis.activated");
        if (!"true".equals(activated)) {
            Cursor cuser = EmissoresDB.obter(Util.idEmpresa);
            cuser.moveToFirst();
            String cnpjcpf = cuser.getString(cuser.getColumnIndex("CNPJCPF"));
            cuser.close();
            if (!"".equals(cnpjcpf) && !Util.isActivated()) {
                if (taskEmissorGet == null || taskEmissorGet.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    taskEmissorGet = new EmissorGetTask(this);
                    taskEmissorGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cnpjcpf);
                }
            }
        }

        // The licence check also runs on pause, so a permission granted while this screen was
        // showing takes effect without waiting for the next resume.
        if (taskLicenca == null || taskLicenca.getStatus().equals(AsyncTask.Status.FINISHED)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                taskLicenca = new LicencaTask(this);
                taskLicenca.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // Cancelling with interrupt wakes the sync from its 15-minute sleep, which makes
        // doInBackground return.
        if (taskProdutos != null) {
            taskProdutos.cancel(true);
        }

        if (isPoyntTerminal()) {
            unbindService(businessServiceConnection);
            unbindService(sessionConnection);
            unbindService(secondScreenConnection);
            unbindService(receiptPrintingConnection);
            unbindService(billingConnection);
        }

        // Unbinds only when onResume actually bound the service, then resets the flag for the next
        // resume.
        if (isCarbon10Terminal() && carbonPrintBound) {
            unbindService(carbonPrintConnection);
            carbonPrintBound = false;
        }
        // On POS terminals with a connectivity instance, refreshInfo is called with the
        // application context each time the screen pauses.
        if(Util.isPOSAndroidTerminal()) {
            if (ActivityDefault.connectivity != null) {
                refreshInfo(getApplicationContext());
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate. The product sync is not cancelled here
        // because onPause has already cancelled it.
        unregisterReceiver(mUsbPlugEvents);

        if (taskBackup != null) {
            taskBackup.cancel(true);
        }

        if (taskEmissorUpdate != null) {
            taskEmissorUpdate.cancel(true);
        }

        if (taskEmissorGet != null) {
            taskEmissorGet.cancel(true);
        }

        if (taskLicenca != null) {
            taskLicenca.cancel(true);
        }

        if (taskEmissorPassword != null) {
            taskEmissorPassword.cancel(true);
        }

        if (taskUpdateEstoque != null) {
            taskUpdateEstoque.cancel(true);
        }

        // Dismisses whichever dialog was last stored, so it does not outlive the activity window.
        if (dialog != null) {
            dialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Decides where a sale starts. With no products at all, it asks for the emissor's name and
     * document and then opens the activation flow in ProdutosActivity. With products but no
     * "webview" address, it opens the same activation flow. Otherwise it opens VendaActivity.
     */
    private void startVendaActivity() {
        Cursor cAll = ProdutosDB.listar(null);
        boolean empty = !cAll.moveToFirst();
        cAll.close();

        if (empty) {
            String cnpj = "";
            String nome = "";
            Cursor cUser = EmissoresDB.obter(Util.idEmpresa);
            if (cUser.moveToFirst()) {
                cnpj = cUser.getString(cUser.getColumnIndex("CNPJCPF"));
                nome = cUser.getString(cUser.getColumnIndex("RAZAO_SOCIAL"));
            }
            cUser.close();

            // The dialog is prefilled from the stored emissor row. Both fields stay empty when no
            // row exists.
            dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_emissor);

            final EditText cnpjEdit = (EditText) dialog.findViewById(R.id.cnpj_edit);
            final EditText razaoEdit = (EditText) dialog.findViewById(R.id.razao_social_edit);
            final TextView positive = (TextView) dialog.findViewById(R.id.dialog_btn_positive);

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The confirm button is enabled only when the name has non-blank text and the
                    // trimmed document passes either the CNPJ check or the CPF check.
                    positive.setEnabled(razaoEdit.getText().toString().trim().length() > 0 && (Util.checkCNPJ(cnpjEdit.getText().toString().trim()) || Util.checkCPF(cnpjEdit.getText().toString().trim())));
                }
            };

            cnpjEdit.addTextChangedListener(textWatcher);
            razaoEdit.addTextChangedListener(textWatcher);
            // The watcher is attached before the text is set, so prefilling runs afterTextChanged
            // and the button starts in the right state for stored values.
            cnpjEdit.setText(cnpj);
            razaoEdit.setText(nome);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (oneClick()) {
                        EmissoresDB.atualizarRazaoCnpjCpf(Util.idEmpresa, razaoEdit.getText().toString(), cnpjEdit.getText().toString());

                        // Força a atualização dos produtos.
                        ConfiguracoesDB.salvar("prod.lastsync", "");

                        // Opens the product screen in activation mode right after the emissor data
                        // is saved and the last sync mark is cleared.
                        Intent i = new Intent(MainActivity.this, ProdutosActivity.class);
                        i.putExtra("ATIVACAO", true);
                        startActivity(i);
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } else {
            String url = ConfiguracoesDB.obter("webview");
            // An empty "webview" address means activation is still needed before selling.
            if (url.equals("")) {
                Intent i = new Intent(this, ProdutosActivity.class);
                i.putExtra("ATIVACAO", true);
                startActivity(i);
            } else {
                startActivity(new Intent(this, VendaActivity.class));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the authorization request is handled. An OK result continues into the sale screen,
        // and a cancelled or failed login leaves the user on the home screen.
        switch (requestCode) {
            case (AUTHORIZATION_CODE):
                if (resultCode == Activity.RESULT_OK) {
                    // user authorized us, go to the venda screen
                    startVendaActivity();
                }
                break;
        }
    }

    /**
     * The subscription is checked at most once per day after a successful result. If
     * "licen.lastcheck" equals today's date, the pay button is enabled without a remote call.
     * Otherwise the billing service lists the subscriptions, and the outcome is stored in
     * "licen.activated". Any exception, including one raised in the callback, is swallowed, and
     * the previous state remains.
     */
    private void checkSubscriptionStatus() {
        try {
            final String today = new SimpleDateFormat("yyyy-MM-dd", Util.locale).format(new Date());
            if (today.equals(ConfiguracoesDB.obter("licen.lastcheck", ""))) {
                pagar.setEnabled(true);
                return;
            }
            if (billingService != null) {
                // The UUID is a fresh request id for each call. The answer arrives asynchronously
                // on a binder thread, which is why the button update below goes through
                // runOnUiThread.
                billingService.getSubscriptions("br.com.veronfce", UUID.randomUUID().toString(), new IPoyntInAppBillingServiceListener.Stub() {
                    @Override
                    public void onResponse(String subscriptionsStr, PoyntError poyntError, String fragmentNumberStr) {
                        if (poyntError == null) {
                            try {
                                // status of the most recently updated subscription
                                String latestStatus = "";
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss'Z'", Util.locale);
                                // A baseline date for the search: any subscription updated after
                                // it can become the latest. If no entry is newer, latestStatus
                                // stays empty and the licence counts as inactive.
                                Date latestUpdatedAt = sdf.parse("2000-01-01T01:01:01Z");

                                Gson gson = new Gson();
                                Subscriptions subscriptions = gson.fromJson(subscriptionsStr, Subscriptions.class);
                                // Picks the status of the most recently updated subscription.
                                // Example: entries updated at two times with statuses CANCELED
                                // (earlier) and ACTIVE (later) give ACTIVE. An unparsable
                                // updatedAt throws and abandons the whole check.
                                for (Subscription s : subscriptions.list) {
                                    // find the latest subscription loaded
                                    Date updatedAt = sdf.parse(s.updatedAt);
                                    if (updatedAt.after(latestUpdatedAt)) {
                                        latestUpdatedAt = updatedAt;
                                        latestStatus = s.status;
                                    }
                                }

                                // Only an active result records today as checked. An inactive
                                // result is stored too, but the check is repeated on the next
                                // bind.
                                boolean active = "ACTIVE".equals(latestStatus);
                                if (active) {
                                    ConfiguracoesDB.salvar("licen.lastcheck", today);
                                }
                                ConfiguracoesDB.salvar("licen.activated", active + "");

                                // The button is re-read from the stored flag on the UI thread,
                                // because views may not be touched from the binder callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pagar.setEnabled(Boolean.parseBoolean(ConfiguracoesDB.obter("licen.activated")));
                                    }
                                });

                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows at most one non-cancelable explanation dialog, and only when no other dialog is
     * showing, so permission prompts do not stack. It resets the round counter and stops at the
     * first missing permission.
     */
    private void checkPermissions() {
        if (dialog == null || !dialog.isShowing()) {
            requestCount = 0;

            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                // Precisa checar a permissão.
                dialog = new Dialog(MainActivity.this);
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_alerta);
                ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.necessita_permissoes);
                dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (oneClick()) {
                            // The first tap sends round 0. Later rounds come from
                            // onRequestPermissionsResult.
                            requestPermissions(requestCount++);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
                break;
            }
        }
    }

    /**
     * Requests every permission from the list that is still missing, at once. It does nothing once
     * all are granted, or once count reaches 50, which bounds the retry loop.
     */
    private void requestPermissions(int count) {
        ArrayList<String> permList = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permList.add(permission);
            }
        }

        if (!permList.isEmpty() && count < 50) {
            ActivityCompat.requestPermissions(this, permList.toArray(new String[permList.size()]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied result, or a result array that does not match the request (for example an
        // interrupted request that returns empty), triggers another round. Example: one denial on
        // round 0 sends round 1, and so on until round 49.
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                boolean negado = false;
                for (int res : grantResults) {
                    negado |= res != PackageManager.PERMISSION_GRANTED;
                }
                if (negado || grantResults.length != permissions.length) {
                    requestPermissions(requestCount++);
                }
                break;
        }
    }

    /**
     * The three listed Play services problems show the platform's resolution dialog. When services
     * are available, the security provider is installed or updated. Other codes and all exceptions
     * are ignored.
     */
    private void checkSecurityProtocols() {
        try {
            int googleAPI = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getBaseContext());
            if (googleAPI != ConnectionResult.SUCCESS) {
                switch (googleAPI) {
                    case ConnectionResult.SERVICE_MISSING:
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    case ConnectionResult.SERVICE_DISABLED:
                        GoogleApiAvailability.getInstance().getErrorDialog(this, googleAPI, REQUEST_PERMISSIONS).show();
                        break;
                }
            } else {
                ProviderInstaller.installIfNeeded(getBaseContext());
            }
        } catch (Exception e) {
        }
    }
    /**
     * Rebuilds the alert card list in a fixed order: no connection, pending contingency notes, no
     * payment app (outside Poynt and Lio), note limit without a licence, and certificate expiry.
     * It then shows or hides the pager and rebuilds its dots.
     */
    private void checkAlertMessages() {
        pages.clear();

        if (!Util.isConnected(getBaseContext())) {
            pages.add(AlertMessageFragment.ALERT_CONNECTION);
        }

        int contingencias = NotasFiscaisDB.contarContingencias();
        if (contingencias > 0) {
            pages.add(AlertMessageFragment.ALERT_CONTINGENCIA);
        }

        if (!Util.getAppPagamento(this) && !isPoyntTerminal() && !isLioTerminal()) {
            pages.add(AlertMessageFragment.ALERT_CARTAO);
        }

        boolean activated = Boolean.parseBoolean(ConfiguracoesDB.obter("licen.activated"));
        if (!activated) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Util.locale);

            Calendar c = Calendar.getInstance();
            // Setting the day to 1 gives the first day of the current month as DT_INI. DT_FIM uses
            // the actual last day of the month, so a 30-day month gives day 30 and a 31-day month
            // day 31.
            c.set(Calendar.DAY_OF_MONTH, 1);
            String DT_INI = sdf.format(c.getTime());
            c.clear();
            c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            String DT_FIM = sdf.format(c.getTime()) + "TXX"; // DT_EMISSAO is ISO; "TXX" sorts after any time of the day
            int notas = NotasFiscaisDB.contar(DT_INI, DT_FIM);
            int contingec = NotasFiscaisDB.contarContingencias(DT_INI, DT_FIM);
            int total = notas + contingec;
            // Without a licence, the month's notes plus contingency notes set the limit. Example:
            // 12 + 4 = 16 falls in 15–20, so sales are disabled with the near-limit alert. 21 or
            // more disables sales with the limit alert. 14 or fewer adds nothing.
            if (total > 20) {
                findViewById(R.id.btn_venda).setEnabled(false);
                pages.add(AlertMessageFragment.ALERT_NOTAS);
            } else if (total >= 15) {
                findViewById(R.id.btn_venda).setEnabled(false);
                pages.add(AlertMessageFragment.ALERT_NOTAS_LIMITE);
            }
        }

        SimpleDateFormat sdfR = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Util.locale);
        Cursor cEmpresas = EmissoresDB.obterCertificadoValido(Util.idEmpresa);
        // The certificate alert is raised only if at least one certificate row exists, and it is
        // cleared when any row is valid 30 days from now. An empty cursor therefore shows no
        // alert.
        boolean adicionar = cEmpresas.getCount() > 0;
        while (cEmpresas.moveToNext()) {
            try {
                Date iRecord = sdfR.parse(cEmpresas.getString(cEmpresas.getColumnIndex("DT_INICIO")));
                Date fRecord = sdfR.parse(cEmpresas.getString(cEmpresas.getColumnIndex("DT_VALIDADE")));
                Date process = new Date();
                // The comparison point is 30 days ahead. Example: a certificate that expires in 20
                // days ends before that point, so the alert stays. One valid for 60 more days
                // clears it. A row whose dates fail to parse is skipped.
                process.setTime(process.getTime() + (1000L * 60 * 60 * 24 * 30));
                if (iRecord.compareTo(process) <= 0 && fRecord.compareTo(process) >= 0) {
                    adicionar = false;
                }
            } catch (Exception e) {
            }
        }
        if (adicionar) {
            pages.add(AlertMessageFragment.ALERT_CERTIFICADO);
        }
        cEmpresas.close();

        if (pages.isEmpty()) {
            pagerIndicator.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
        } else {
            pagerIndicator.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            pagerIndicator.removeAllViews();
            // Dots are drawn only for two or more pages. The first starts enabled to match page 0,
            // and the page listener in setListeners moves it as pages change.
            if (pages.size() > 1) {
                int dp2 = getResources().getDimensionPixelSize(R.dimen.dp2);
                int dp10 = getResources().getDimensionPixelSize(R.dimen.dp10);
                for (int i = 0; i < pages.size(); i++) {
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp10, dp10);
                    llp.setMargins(dp2, 0, dp2, 0);

                    View circle = new View(this);
                    circle.setLayoutParams(llp);
                    circle.setBackgroundResource(R.drawable.pager_indicator);

                    circle.setEnabled(false);
                    pagerIndicator.addView(circle);
                }
                pagerIndicator.getChildAt(0).setEnabled(true);
            }
            // A new adapter is set so the pager rebuilds its fragments from the updated pages
            // list.
            viewPager.setAdapter(new AlertMessagePagerAdapter(getSupportFragmentManager()));
        }
    }

    /**
     * Receives the auth token result. If the account manager returns an intent (login or consent
     * needed), that activity is started for AUTHORIZATION_CODE. Otherwise the token is stored in
     * accessToken. A failure shows a connection alert.
     */
    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                Bundle tokenBundle = result.getResult();
                Intent launch = (Intent) tokenBundle.get(AccountManager.KEY_INTENT);
                if (launch != null) {
                    startActivityForResult(launch, AUTHORIZATION_CODE);
                } else {
                    accessToken = tokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
                }
            } catch (Exception e) {
                toastLong(R.string.alert_poynt_connection);
            }
        }
    }

    /**
     * Serves one AlertMessageFragment for each alert id in pages. Because it reads the live list,
     * checkAlertMessages sets a new adapter after changing it.
     */
    private class AlertMessagePagerAdapter extends FragmentStatePagerAdapter {
        private AlertMessagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return AlertMessageFragment.newInstance(pages.get(position));
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    /**
     * The Gson shape of the billing service's subscription list. checkSubscriptionStatus reads
     * only its list field.
     */
    @SuppressWarnings("unused")
    private class Subscriptions {
        @SerializedName("count")
        @Expose
        Integer count;

        @SerializedName("start")
        @Expose
        Integer start;

        @SerializedName("total")
        @Expose
        Integer total;

        @SerializedName("list")
        @Expose
        List<Subscription> list = new ArrayList<>();
    }

    /**
     * One subscription entry from the billing response. Only status and updatedAt are used to
     * decide the licence state.
     */
    @SuppressWarnings("unused")
    private class Subscription {
        @SerializedName("subscriptionId")
        @Expose
        String subscriptionId;

        @SerializedName("appId")
        @Expose
        String appId;

        @SerializedName("businessId")
        @Expose
        String businessId;

        @SerializedName("deviceId")
        @Expose
        String deviceId;

        @SerializedName("planId")
        @Expose
        String planId;

        @SerializedName("status")
        @Expose
        String status;

        @SerializedName("createdAt")
        @Expose
        String createdAt;

        @SerializedName("updatedAt")
        @Expose
        String updatedAt;

        @SerializedName("bundled")
        @Expose
        Boolean bundled;
    }

    /**
     * Syncs products every 15 minutes until cancelled. The Boolean argument chooses whether to
     * sleep before or after each sync: false syncs at once, true waits first. The sync runs only
     * when the emissor has a document number and a "webview" address exists. Any exception ends
     * the loop silently.
     */
    private static class ProdutosTask extends AsyncTask<Boolean, Integer, Void> {
        private final WeakReference<MainActivity> weakReference;

        ProdutosTask(MainActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Boolean... sleeps) {
            try {
                while (!isCancelled()) {
                    if (sleeps[0]) {
                        try {
                            Thread.sleep(1000L * 60 * 15);
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }

                    Cursor cEmissor = EmissoresDB.obter(Util.idEmpresa);
                    cEmissor.moveToFirst();
                    String cnpjCPF = cEmissor.getString(cEmissor.getColumnIndex("CNPJCPF"));
                    cEmissor.close();

                    MainActivity activity = weakReference.get();
                    if (!"".equals(cnpjCPF) && !"".equals(ConfiguracoesDB.obter("webview"))) {
                        publishProgress(R.string.sincronizando_produtos);
                        // Two toasts are published in turn: the sync-in-progress message, and then
                        // the Integer returned by ProdutosWeb.execute, which onProgressUpdate also
                        // passes to toastLong.
                        publishProgress(ProdutosWeb.execute(activity.getBaseContext(), cnpjCPF));
                    }

                    if (!sleeps[0]) {
                        try {
                            Thread.sleep(1000L * 60 * 15);
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
            }

            return null;
        }

        /**
         * Progress runs on the UI thread. If the activity has been collected, the null dereference
         * is caught and the toast is skipped.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            try {
                MainActivity activity = weakReference.get();
                activity.toastLong(progress[0]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends the terminal's serial numbers, the emissor document and a terminal label to
     * LicencaWeb. On completion it refreshes the pay button from "licen.activated".
     */
    private static class LicencaTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MainActivity> weakReference;

        LicencaTask(MainActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                MainActivity activity = weakReference.get();
                Cursor cEmissor = EmissoresDB.obter(Util.idEmpresa);
                cEmissor.moveToFirst();
                String cnpjCPF = cEmissor.getString(cEmissor.getColumnIndex("CNPJCPF"));
                cEmissor.close();

                // The label is chosen by the first match: Poynt, Lio, the device model on POS
                // Android terminals, then tablet, then smartphone.
                String nomeTerminal = isPoyntTerminal() ? "P61" : isLioTerminal() ? "LIO" : Util.isPOSAndroidTerminal() ? Build.MODEL : activity.getResources().getBoolean(R.bool.isTablet) ? "TABLET" : "SMARTP";
                LicencaWeb.execute(activity.getBaseContext(), activity.getNumeroSerie(), cnpjCPF, nomeTerminal, activity.getNumeroSerie(false));
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                MainActivity activity = weakReference.get();
                activity.pagar.setEnabled(Boolean.parseBoolean(ConfiguracoesDB.obter("licen.activated")));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs BackupWeb with the serial number and the emissor document, and reports success or
     * failure in a toast. An exception counts as a failure.
     */
    private static class BackupTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<MainActivity> weakReference;

        BackupTask(MainActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                MainActivity activity = weakReference.get();
                Cursor cEmissor = EmissoresDB.obter(Util.idEmpresa);
                cEmissor.moveToFirst();
                String cnpjcpf = cEmissor.getString(cEmissor.getColumnIndex("CNPJCPF"));
                cEmissor.close();

                return BackupWeb.execute(activity.getBaseContext(), activity.getNumeroSerie(), cnpjcpf);
            } catch (Exception e) {
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                MainActivity activity = weakReference.get();
                if (result) {
                    activity.toastLong(R.string.backup_sucesso);
                } else {
                    activity.toastLong(R.string.backup_falhou);
                    // Each failure increments the "backup.waitwindows" counter, which starts from
                    // "0" when the key is absent.
                    int count = Integer.parseInt(ConfiguracoesDB.obter("backup.waitwindows", "0"));
                    ConfiguracoesDB.salvar("backup.waitwindows", (count + 1) + "");
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches the emissor's data from the server by document number; the document is the first
     * argument from onPause.
     */
    private static class EmissorGetTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<MainActivity> weakReference;

        EmissorGetTask(MainActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(String... cnpjcpf) {
            try {
                MainActivity activity = weakReference.get();
                return EmissorWeb.getInfos(activity.getBaseContext(), cnpjcpf[0]);
            } catch (Exception e) {
            }

            return false;
        }
    }

    /**
     * Sends the emissor's data to the server through EmissorWeb.updateInfos; it is started from
     * onResume together with a backup.
     */
    private static class EmissorUpdateTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<MainActivity> weakReference;

        EmissorUpdateTask(MainActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                MainActivity activity = weakReference.get();
                return EmissorWeb.updateInfos(activity.getBaseContext());
            } catch (Exception e) {
            }

            return false;
        }
    }

    /**
     * Runs the server password check for the current emissor document; the fiscal menu click
     * limits it to once per minute.
     */
    private static class EmissorPasswordTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MainActivity> weakReference;

        EmissorPasswordTask(MainActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                MainActivity activity = weakReference.get();
                Cursor cEmissor = EmissoresDB.obter(Util.idEmpresa);
                cEmissor.moveToFirst();
                String cnpjcpf = cEmissor.getString(cEmissor.getColumnIndex("CNPJCPF"));
                cEmissor.close();

                EmissorWeb.checkPassword(activity.getBaseContext(), cnpjcpf);
            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Uploads the quantity sold for each product since the last upload, then moves the stored
     * baseline forward on success. In every case it sets the next allowed run 5 minutes ahead,
     * which onResume checks.
     */
    private static class UpdateEstoqueTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<MainActivity> weakReference;
        private List<Produto> produtosVendidos;


        UpdateEstoqueTask(MainActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            MainActivity activity = weakReference.get();

            JSONObject objStock = new JSONObject();
            JSONArray arrStock = new JSONArray();
            Cursor cProduto = ProdutosDB.listar(null);

            try {
                while (cProduto.moveToNext()) {
                    String cdProduto = cProduto.getString(cProduto.getColumnIndex("CD_PRODUTO"));
                    float QT = cProduto.getFloat(cProduto.getColumnIndex("QTDE_ESTOQUE"));
                    float QT_ANT = cProduto.getFloat(cProduto.getColumnIndex("QTDE_ESTOQUE_ANTERIOR"));

                    // Only products whose current stock differs from the previous-stock baseline
                    // are sent. Example: previous 10, current 7 sends qtdeVendido 3.
                    if (QT != QT_ANT) {
                        JSONObject objProd = new JSONObject();
                        objProd.put("cdProduto", cdProduto);
                        objProd.put("qtdeVendido", QT_ANT - QT);
                        arrStock.put(objProd);

                        if (produtosVendidos == null) {
                            produtosVendidos = new ArrayList<>();
                        }
                        // The current stock is remembered so that, after a successful upload, it
                        // becomes the new baseline and the same sale is not sent twice.
                        produtosVendidos.add(new Produto(cdProduto, QT));
                    }
                }
                cProduto.close();

                Cursor cEmissor = EmissoresDB.listarEmpresa(Util.idEmpresa);
                cEmissor.moveToFirst();

                objStock.put("itensEstoque", arrStock);
                objStock.put("cnpjcpf", cEmissor.getString(cEmissor.getColumnIndex("CNPJCPF")));

                cEmissor.close();
            } catch (Exception e) {
            }

            // Nothing is uploaded when no stock changed, and the result is then false.
            if(arrStock.length() > 0) {
                return ProdutosWeb.updateEstoque(activity.getBaseContext(), objStock);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The baselines are updated only after the server has accepted the upload. A failed
            // upload leaves them, so the same differences are sent next time.
            if (result) {
                try {
                    if (produtosVendidos != null && produtosVendidos.size() > 0) {
                        for (Produto prod : produtosVendidos) {
                            ProdutosDB.alterarQtdeEstoqueAnterior(prod.cdProduto, prod.qtdEstoque.toFloat());
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Sets the earliest time for the next upload to now plus 5 minutes, whatever the
            // result, so a quick resume does not resend at once.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, 5);
            calendar = cal;
        }
    }
}
