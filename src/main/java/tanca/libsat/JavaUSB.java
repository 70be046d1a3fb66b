package tanca.libsat;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Objetos desta classe são utilizados para comunicação USB com o dispositivo SAT
 */
public class JavaUSB extends Debug implements Runnable {
    /**
     * Only a device with this vendor ID is treated as the SAT. The first match wins.
     */
    protected static int vendorID = 0x0525;

    protected Context context;
    protected UsbManager manager;
    protected UsbDevice device;
    protected UsbDeviceConnection connection;
    protected UsbInterface controlInterface;
    protected UsbEndpoint endpointOut;
    protected UsbEndpoint endpointIn;
    protected String sendData;
    protected String recvData;
    /**
     * One reusable 32768-byte buffer; a longer reply arrives over several reads.
     */
    protected byte[] recvBytes = new byte[32768];
    /**
     * Milliseconds per read in recvDataSAT. Writes pass 0, which waits without limit.
     */
    protected int timeout = 1000;

    public JavaUSB(Context context) {
        // Only errors are logged until setDebugLevel raises the level.
        super(CONSTANTS.ERRO);
        this.context = context;
        recvData = new String();
        sendData = null;
    }

    /**
     * Set dados de envio
     */
    public void setSendData(String pData) {
        sendData = pData;
    }

    /**
     * Set Time out
     */
    public void setTimeout(int pTimeout) {
        timeout = pTimeout;
    }

    /**
     * Get buffer de recebimento
     */
    public String getRecvData() {
        return recvData;
    }

    /**
     * Abre dispositivo USB, porém ainda não realiza a conexão
     *
     * @return retorna  {@code} true se encontrou dispositivo conectado
     * {@code} false se não encontrou dispositivo
     **/
    public boolean openDevice() {
        /* Obtendo gerenciador USB */
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        /* Varrendo todos os dispositivos conectados para localizar o SAT conectado */
        for (UsbDevice i : manager.getDeviceList().values()) {
            device = i;
            if (device == null) continue;
            if (device.getVendorId() == JavaUSB.vendorID) {
                Log(CONSTANTS.INFO, "SAT localizado - Vendor ID = " + device.getVendorId());
                break;
            } else {
                // Reset so that device is null after the loop when no vendor ID matches.
                device = null;
            }
        }

        /* Dispostivo não encontrado */
        if (device == null) {
            return false;
        }

        /* Verificando se já não se esta conectado */
        if (connection != null) {
            Log(CONSTANTS.INFO, "Conexao ja realizada");
            return true;
        }

        /* Percorrendo todas interfaces do dispositivo */
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            Log(CONSTANTS.INFO, "Procurando interface = " + i);
            controlInterface = device.getInterface(i);
            endpointOut = null;
            endpointIn = null;

            /* Verificando a interface */
            if (controlInterface == null) {
                Log(CONSTANTS.INFO, "SAT nao encontrado na interface = " + i);
                continue;
            }

            int x = controlInterface.getEndpointCount();

            /* Verificando se o numero de endpoints foi retornado */
            if (x < 2) continue;

            /* Varrendo todos os endopoints da interface */
            for (int k = 0; k < x; k++) {
                Log(CONSTANTS.INFO, "Procurando endpoint = " + k);
                /* Verifica apenas endpoint de transferencia bulk */
                if (controlInterface.getEndpoint(k).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    /* Verifica se é endpoint de entrada ou saida */
                    if (controlInterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_OUT) {
                        Log(CONSTANTS.INFO, "Endpoint OUT encontrado");
                        endpointOut = controlInterface.getEndpoint(k);
                    } else if (controlInterface.getEndpoint(k).getDirection() == UsbConstants.USB_DIR_IN) {
                        Log(CONSTANTS.INFO, "Endpoint IN encontrado");
                        endpointIn = controlInterface.getEndpoint(k);
                    }
                }
            }
            /* Foi encontrado o SAT */
            if (endpointOut != null && endpointIn != null) {
                Log(CONSTANTS.INFO, "Successo localizando SAT na Interface = " + i);
                break;
            }
        }

        /* Retorna InterfaceUsb encontrada */
        return (controlInterface != null);
    }

    /**
     * Fecha a conexao com o Device USB
     */
    public void closeDevice() {
        Log(CONSTANTS.WARN, "Fechando conexao USB");
        // Without a connection this only logs. Afterwards openDevice must run again before run().
        if (connection != null) {
            connection.releaseInterface(controlInterface);
            controlInterface = null;
            connection.close();
            device = null;
            connection = null;
        }
    }

    /* Abre conexao USB */
    private boolean openConnection() {
        // Needs manager, device and controlInterface set by openDevice. Passing true to
        // claimInterface lets Android detach a kernel driver holding the interface.
        if (connection != null) {
            return true;
        }
        if ((connection = manager.openDevice(device)) != null) {
            /* Obtendo a interface */
            if (connection.claimInterface(controlInterface, true)) {
                return true;
            } else {
                Log(CONSTANTS.INFO, "Erro ao abrir interface");
                connection.close();
                connection = null;
            }
        } else {
            Log(CONSTANTS.INFO, "Erro ao obter conexao");
        }
        return false;
    }

    /**
     * Envia dados via USB
     */
    private boolean sendDataSAT() {
        // Frame layout: message bytes, then '|', then ETX. Each write must be complete or the send
        // fails.
        byte[] eof = {CONSTANTS.EOF};
        byte[] pipeChar = {CONSTANTS.PIPE};

        /* Verificando conexao */
        if (connection == null)
            return false;

        /* Enviando usb mensage */
        Log(CONSTANTS.INFO, "Iniciando envio de dados");
        // Encoded with the platform default charset.
        byte[] sendBytes = sendData.getBytes();
        if (connection.bulkTransfer(endpointOut, sendBytes, sendBytes.length, 0) != sendBytes.length) {
            return false;
        }
        if (connection.bulkTransfer(endpointOut, pipeChar, 1, 0) != 1) {
            return false;
        }
        if (connection.bulkTransfer(endpointOut, eof, 1, 0) != 1) {
            return false;
        }
        Log(CONSTANTS.INFO, "Fim do envio de dados");
        return true;
    }

    /* Recebe dados via USB */
    private boolean recvDataSAT() {
        int usbReturn = 0;

        if (connection == null)
            return false;

        /* Buffer de Recebimento */
        recvData = new String();

        /* Recebendo usb mensage */
        Log(CONSTANTS.INFO, "Iniciando recebimento de dados");
        while (true) {
            // A negative result (error or timeout) aborts the read. A read of exactly one ETX byte
            // ends the reply, while an ETX inside a longer chunk stays in the data. Zero-length
            // reads loop again.
            if ((usbReturn = connection.bulkTransfer(endpointIn, recvBytes, recvBytes.length, timeout)) < 0) {

                return false;
            } else if (usbReturn == 1 && recvBytes[0] == CONSTANTS.EOF) {
                Log(CONSTANTS.INFO, "Fim dos dados");
                break;
            } else if (usbReturn > 0) {
                String s = new String(recvBytes, 0, usbReturn);
                recvData += s;
            }
        }
        Log(CONSTANTS.INFO, "Fim do recebimento de dados");

        // An empty reply counts as failure.
        return !recvData.isEmpty();
    }

    /**
     * Metodo principal para comunicacao usb
     */
    @Override
    public void run() {
        // Steps run in order: connect, send, receive. Any failure logs and stops. The reply is
        // read through getRecvData. If it stops before receiving, recvData keeps its previous
        // content.
        if (sendData == null || sendData.isEmpty()) {
            Log(CONSTANTS.ERRO, "A mensagem de envio nao esta correta");
            return;
        }

        if (!openConnection()) {
            Log(CONSTANTS.ERRO, "Erro ao conectar com o SAT");
            return;
        }

        if (!sendDataSAT()) {
            Log(CONSTANTS.ERRO, "Erro ao enviar dados ao SAT");
            return;
        }

        if (!recvDataSAT()) {
            Log(CONSTANTS.ERRO, "Erro ao receber dados do SAT");
            return;
        }
    }

    /* Métodos GETTERS e SETTERS */
    @Override
    public String getDebugDir() {
        // These overrides only widen access to public.
        return super.getDebugDir();
    }

    @Override
    public void setDebugDir(String pDebugDir) {
        super.setDebugDir(pDebugDir);
    }

    @Override
    public int getDebugLevel() {
        return super.getDebugLevel();
    }

    @Override
    public void setDebugLevel(int pLevel) {
        super.setDebugLevel(pLevel);
    }
}
