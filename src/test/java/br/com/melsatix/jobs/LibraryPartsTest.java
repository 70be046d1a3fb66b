/*
 * Drives the client libraries the app bundles through their public calls, and checks each answer
 * against the classes that serve them in tests: Nfse for the NFS-e service, CardAppActivity for
 * the terminal's payment app, PeripheralService, AccessibilityModeService and
 * GoogleLocationServices. Each test calls into one library and then reads what the serving class
 * recorded, such as Nfse.emitted, the drawer and scanner fields of PeripheralService, or the
 * pending requests of FusedLocation. Some results land in static fields of Transacao and
 * GoogleLocationServices, which live on past one test, so the @After method puts back the ones
 * these tests change.
 */
package br.com.melsatix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;

import com.fenvevo.merchant.reader.location.GoogleLocationServicesManager;
import com.google.gson.JsonObject;
import com.solralio.device.AccessibilityManager;
import com.solralio.peripherals.CashDrawer;
import com.solralio.peripherals.PeripheralManager;
import com.solralio.peripherals.Scanner;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import br.com.melsatix.AppTest;
import br.com.melsatix.StandIns;
import br.com.quaneren.posmp_api.InfoTerminal;
import br.com.quaneren.posmp_api.pagamento.Transacao;
import br.com.quaneren.posmp_api.pagamento.TransacaoPagar;
import jalraVio.nfse.NfseConnection;
import jalraVio.nfse.NfseEmissao;
import jalraVio.nfse.NfseRetorno;
import jalraVio.nfse.PessoaTipoInscricao;
import standin.Nfse;
import standin.device.AccessibilityModeService;
import standin.device.GoogleLocationServices;
import standin.CardAppActivity;
import standin.device.PeripheralService;

/**
 * The library parts the app carries, from their public calls.
 */
public class LibraryPartsTest extends AppTest {

    /**
     * JUnit does not clear static fields between tests, so the payment callback goes back to null
     * and location goes back to enabled with no fix before the next test runs.
     */
    @After
    public void semEstado() {
        Transacao.callBackTransacao = null;
        GoogleLocationServices.enabled = true;
        GoogleLocationServices.location = null;
    }

    /** An NFS-e emitted, its status updated and then cancelled at the NFS-e service. */
    @Test
    public void nfseEmitidaAtualizadaECancelada() throws Exception {
        // Started before the connection is built, so that the emission below is recorded in
        // Nfse.emitted.
        StandIns.start(RuntimeEnvironment.getApplication());
        // The provider CNPJ given here reaches the stored note as cnpj_prestador. The second
        // argument, "7", decides which connection can later find the note again.
        NfseConnection conexao = new NfseConnection("11222333000181", "7", "certificado.pfx", "senha123", false);
        NfseEmissao nfse = new NfseEmissao();
        nfse.setSerie("1");
        nfse.setDt_emissao(new Timestamp(System.currentTimeMillis()));
        nfse.setTomador_tipo_inscricao(PessoaTipoInscricao.CPF);
        nfse.setTomador_cnpj_cpf("12345678909");
        nfse.setTomador_nome("CLIENTE DEMONSTRACAO");
        nfse.setDesc_servico("Manutenção de computadores");
        nfse.setValor_servico(150);
        nfse.setValor_liquido(150);
        nfse.setIss_aliquota(2);

        // The count is taken from the size before the call, because Nfse.emitted may already hold
        // notes from earlier work. The returned id is expected to equal the new size, and the
        // stored note is then fetched by that id.
        int antes = Nfse.emitted.size();
        NfseRetorno retorno = conexao.emiteNfse(nfse);
        assertEquals(antes + 1, Nfse.emitted.size());
        int id = retorno.getId();
        assertEquals(antes + 1, id);
        assertEquals("EMITIDA", retorno.getSituacao());
        // The cancellation check further down reads situacao from this same reference, so
        // cancelling must change the stored object in place.
        JsonObject emitida = Nfse.emitted.get(id);
        assertEquals("EMITIDA", emitida.get("situacao").getAsString());
        assertEquals("11222333000181", emitida.get("cnpj_prestador").getAsString());
        // valor_servico was set as the int 150 and comes back as the double 150.0, compared with
        // zero tolerance.
        assertEquals(150.0, emitida.get("valor_servico").getAsDouble(), 0);
        assertEquals("CPF", emitida.get("tomador_tipo_inscricao").getAsString());

        assertEquals("EMITIDA", conexao.atualizarStatusNfse(id).getSituacao());
        // A connection built from "7" and the flag alone can cancel the note. One built from "8"
        // gets an NfseError with the not-found message, which shows that notes are found only
        // under the identifier they were emitted with.
        assertEquals("CANCELADA", new NfseConnection("7", false).cancelarNfse(id).getSituacao());
        assertEquals("CANCELADA", emitida.get("situacao").getAsString());
        assertEquals("NFS-e não encontrada.", new NfseConnection("8", false).cancelarNfse(id).getNfseError().getMensagem());
    }

    /** The payment screen hands the amount to the terminal's payment app and keeps its answer; the terminal's serial. */
    @Test
    public void pagamentoPeloAppDoTerminalEInformacoes() {
        // A one-element array gives the lambda something to write to, because a lambda can only
        // capture locals that are effectively final.
        boolean[] aprovado = {false};
        Transacao.callBackTransacao = sucesso -> aprovado[0] = sucesso;
        // VALOR is passed as the int 1990, yet Transacao.valorTransacionado is later compared with
        // the string "1990".
        Intent valor = new Intent(RuntimeEnvironment.getApplication(), TransacaoPagar.class).putExtra("VALOR", 1990);
        // TransacaoPagar has to resolve through the package manager, as declared in the manifest,
        // before the test starts it.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(valor, 0));
        TransacaoPagar pagar = start(TransacaoPagar.class, valor);
        // peek leaves the started intent in the queue for the answer step. The payment screen asks
        // for a result using the action br.com.quaneren.PAGAR.
        assertEquals("br.com.quaneren.PAGAR", shadowOf(pagar).peekNextStartedActivityForResult().intent.getAction());
        // NSU and AUTORIZACAO are taken from the reply CardAppActivity gives, while the brand is
        // checked against the fixed value VISA. The callback has to receive true for approval.
        Intent resposta = answer(pagar, CardAppActivity.class);

        assertTrue(aprovado[0]);
        assertEquals("1990", Transacao.valorTransacionado);
        assertEquals(resposta.getStringExtra("NSU"), Transacao.nsu);
        assertEquals(resposta.getStringExtra("AUTORIZACAO"), Transacao.autorizacao);
        assertEquals("VISA", Transacao.bandeira);
        // RESULT_OK together with isFinishing shows that the payment screen closes itself once the
        // answer has been handled.
        assertEquals(Activity.RESULT_OK, shadowOf(pagar).getResultCode());
        assertTrue(pagar.isFinishing());

        // Build.SERIAL is a static final field, so it is set by reflection. With the model set to
        // MODELO_GERTEC_700, getSerialNumber must return the value planted here.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "GP700-1234");
        ShadowBuild.setModel(InfoTerminal.MODELO_GERTEC_700);
        assertEquals("GP700-1234", InfoTerminal.getSerialNumber(pagar));
    }

    /** The Carbon's cash drawer opened and its scanner's status, through the peripheral service; accessibility mode. */
    @Test
    public void gavetaScannerEAcessibilidadeDoCarbon() {
        Application app = RuntimeEnvironment.getApplication();
        // The instance is created here rather than by the system, so the test can read
        // drawerStatus, drawerOpenings and scannerStatus on the very object the manager is bound
        // to.
        PeripheralService servico = new PeripheralService();
        ComponentName componente = new ComponentName("com.solralio.peripherals", "com.solralio.peripherals.service.PeripheralService");
        // The component and its intent filter are registered first, so that binding with
        // PeripheralService.ACTION resolves to this service instance.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(componente);
        shadowOf(app.getPackageManager()).addIntentFilterForService(componente, new IntentFilter(PeripheralService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PeripheralService.ACTION).setComponent(componente), componente, servico);
        boolean[] conectado = {false};
        // getManager binds the service, and onServiceConnected is reported after the call returns.
        // That is why the flag is checked only after idle().
        PeripheralManager gerente = PeripheralManager.getManager(app, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                conectado[0] = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        idle();
        assertTrue(conectado[0]);
        assertEquals(CashDrawer.STATUS_CLOSED, servico.drawerStatus);

        List<String> gaveta = new ArrayList<>();
        // The listener is limited to CashDrawer.PERIPHERAL_TYPE, so gaveta collects drawer status
        // strings only.
        gerente.addListener((periferico, status, atributos) -> gaveta.add(status), CashDrawer.PERIPHERAL_TYPE);
        CashDrawer drawer = (CashDrawer) gerente.getPeripheralsByType(CashDrawer.PERIPHERAL_TYPE).get(0);
        // A single open leads to one counted opening in the service, an open status read back
        // through the drawer, and exactly one listener event.
        drawer.open();
        assertEquals(1, servico.drawerOpenings);
        assertEquals(CashDrawer.STATUS_OPEN, drawer.getStatus());
        assertEquals(List.of(CashDrawer.STATUS_OPEN), gaveta);

        List<String> leitor = new ArrayList<>();
        gerente.addListener((periferico, status, atributos) -> leitor.add(status), Scanner.PERIPHERAL_TYPE);
        Scanner scanner = (Scanner) gerente.getPeripheralsByType(Scanner.PERIPHERAL_TYPE).get(0);
        // startSession succeeds while the scanner is idle. Once the service reports
        // STATUS_SCANNING, endSession returns false and the status stays SCANNING. The listener
        // meanwhile has received the literal STATUS_BUSY string, not a Scanner constant.
        assertTrue(scanner.startSession());
        servico.scannerStatus = Scanner.STATUS_SCANNING;
        assertFalse(scanner.endSession());
        assertEquals(Scanner.STATUS_SCANNING, scanner.getStatus());
        assertEquals(List.of("com.solralio.peripherals.STATUS_BUSY"), leitor);
        Parcel parcela = Parcel.obtain();                   // the drawer and scanner handed on in a parcel
        drawer.writeToParcel(parcela, 0);
        scanner.writeToParcel(parcela, 0);
        // The position is rewound to the start so that the two objects are read back in the order
        // they were written, drawer first.
        parcela.setDataPosition(0);
        // The drawer rebuilt from the parcel still reaches the same service, so the opening count
        // goes from 1 to 2.
        CashDrawer.CREATOR.createFromParcel(parcela).open();
        assertEquals(2, servico.drawerOpenings);
        // scannerStatus is still STATUS_SCANNING at this point, and the rebuilt scanner's
        // startSession returns false.
        assertFalse(Scanner.CREATOR.createFromParcel(parcela).startSession());
        // recycle hands the parcel back to Android's pool; it must not be used after this.
        parcela.recycle();

        // The terminal's accessibility service holds the permission the requests and changes go under.
        shadowOf(app).grantPermissions(AccessibilityManager.PERMISSION_REQUEST_ACCESSIBILITY_CHANGE_RECEIVER);
        AccessibilityModeService acessibilidade = new AccessibilityModeService();
        // The service's receiver is registered under its own filter, so it receives the mode
        // request sent below.
        app.registerReceiver(acessibilidade, AccessibilityModeService.filter());
        List<String> modos = new ArrayList<>();
        AccessibilityManager.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents that lack the required fields are ignored, so modos holds only complete
                // mode-change broadcasts.
                if (AccessibilityManager.accessibilityChangedIntentHasRequiredFields(intent))
                    modos.add(intent.getStringExtra(AccessibilityManager.EXTRA_MODE));
            }
        }, null);
        // The request reaches AccessibilityModeService, which records the mode and reports the
        // change back. idle() delivers both broadcasts before the two checks.
        AccessibilityManager.requestMode(app, AccessibilityManager.MODE_ASSISTANCE, AccessibilityManager.COLOR_SCHEME_USER_SELECT);
        idle();
        assertEquals(AccessibilityManager.MODE_ASSISTANCE, acessibilidade.mode);
        assertEquals(List.of(AccessibilityManager.MODE_ASSISTANCE), modos);
    }

    /** Location services on or off, a scan for a fix and the latest location. */
    @Test
    public void servicosDeLocalizacao() {
        Application app = RuntimeEnvironment.getApplication();
        // FusedLocation is kept in a local so that its pending requests can be inspected after
        // each scanning call.
        GoogleLocationServices.FusedLocation fused = new GoogleLocationServices.FusedLocation(app);
        GoogleLocationServicesManager localizacao = new GoogleLocationServicesManager(new GoogleLocationServices.SettingsCheck(app),
                fused, (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        List<String> respostas = new ArrayList<>();
        // Three calls trace how the answer is chosen. First, services are on and there is no
        // activity, giving true/false. Next, services are off with a null activity, giving
        // false/true. Last, services are off but an activity is given, giving false/false and
        // opening the location source settings screen.
        localizacao.areLocationServicesEnabled((usavel, semSolucao) -> respostas.add(usavel + "/" + semSolucao), null);
        GoogleLocationServices.enabled = false;
        localizacao.areLocationServicesEnabled((usavel, semSolucao) -> respostas.add(usavel + "/" + semSolucao), null);
        // setup() brings the activity up to the resumed state, so it can start the settings screen
        // for a result.
        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        localizacao.areLocationServicesEnabled((usavel, semSolucao) -> respostas.add(usavel + "/" + semSolucao), tela);
        idle();
        assertEquals(List.of("true/false", "false/true", "false/false"), respostas);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(tela).getNextStartedActivityForResult().intent.getAction());

        GoogleLocationServices.enabled = true;
        Location fix = new Location("fused");
        fix.setLatitude(-23.5614);
        fix.setLongitude(-46.6559);
        GoogleLocationServices.location = fix;
        // No recent location exists before any scan, even though GoogleLocationServices.location
        // already holds a fix.
        assertFalse(localizacao.hasRecentLocation());
        // Scanning with false stores the fix once idle() has run and leaves no request pending. A
        // second call with false adds none either. Only true keeps one request open, and
        // endLocationScanning removes it.
        localizacao.startLocationScanning(false);
        idle();
        assertTrue(localizacao.hasRecentLocation());
        assertEquals(fix, localizacao.getLatestLocation());
        assertTrue(fused.requests.isEmpty());
        localizacao.startLocationScanning(false);
        assertTrue(fused.requests.isEmpty());
        localizacao.startLocationScanning(true);
        assertEquals(1, fused.requests.size());
        localizacao.endLocationScanning();
        assertTrue(fused.requests.isEmpty());
    }
}
