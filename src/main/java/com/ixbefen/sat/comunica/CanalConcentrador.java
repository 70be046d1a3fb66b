/*
 * Sends a text request to a server found on the local network and returns the server's reply. Each
 * envia call first runs UDP discovery, which stores the responder's address and TCP port in
 * fields. It then opens a TCP connection, writes the request ended by a null character, and reads
 * the reply. Any exception is logged to Android's log and the optional LogCanal, and the call
 * returns null.
 */
package com.ixbefen.sat.comunica;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class CanalConcentrador implements Canal {
    private InetAddress serverAddr;
    /**
     * Stays 0 until a discovery reply is parsed; envia treats 0 as meaning no server was found.
     */
    private int portaServidor=0;
    private LogCanal logCanal=null;

    public CanalConcentrador() {
        logCanal=null;
    }
    public CanalConcentrador(LogCanal log) {
        logCanal=log;
    }
    private void Loga(String logMessage) {
        Log.i("CanalConcentrador",logMessage);
        if (logCanal != null)
            logCanal.Loga("CanalConcentrador",logMessage);
    }

    // Broadcasts a discovery message up to three times; the server replies with its TCP port.
    private void buscaServidor() throws IOException
    {
        int tries = 0;
        DatagramSocket c = new DatagramSocket();
        try {
        c.setBroadcast(true);
        while (tries < 3) {
            // The last field is the attempt number (0, 1 or 2), and the message is terminated by a
            // null character.
            String dayTime = "S|0|0|1|1|0|hello|" + tries + "\0";
            DatagramPacket sendPacket = new DatagramPacket(dayTime.getBytes(), dayTime.length(),
                    InetAddress.getByName("255.255.255.255"), 27016);
            c.send(sendPacket);
            byte[] data = new byte[1024];
            DatagramPacket response = new DatagramPacket(data, data.length);
            try {
                // Each receive waits up to 3000 ms, so three unanswered attempts take about nine
                // seconds before discovery gives up.
                c.setSoTimeout(3000);
                c.receive(response);
                if (response.getLength() > 0) {
                    serverAddr = response.getAddress();
                    String resp = new String(response.getData(), 0, response.getLength());
                    // The trimmed reply must be a decimal port. Otherwise NumberFormatException
                    // leaves buscaServidor, and envia's catch turns it into a null result.
                    portaServidor = Integer.parseInt(resp.trim());
                    break;
                }
            } catch (SocketTimeoutException sto) {
                Loga(sto.getMessage());
            }
            tries++;
        }
        } finally {
            c.close();
        }
    }
    @Override
    public String envia(String envio, int idRequisicao) {
        String buffer = envio + '\0';
        String resposta=null;
        try {
            buscaServidor();
            if (portaServidor == 0)
                return null;
            Socket s = new Socket(serverAddr, portaServidor);
            try {
            if (!s.isConnected()) {
            } else {
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(s.getOutputStream())), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                out.print(buffer);
                out.flush();
                resposta = "";
                int nLidos;
                char[] chars = new char[8192];
                // Reads until the reply ends with '\0', then acknowledges with 'K'.
                while ((nLidos = in.read(chars, 0, 8192)) > 0) {
                    resposta = resposta + String.valueOf(chars, 0, nLidos);
                    // Only the final character of each chunk is tested, so the terminator is
                    // detected only when it ends a read.
                    if (chars[nLidos-1]=='\0')
                    {
                        out.print('K');
                        out.flush();
                        break;
                    }
                }
                // trim also strips the trailing '\0', because it removes every leading and
                // trailing character at or below a space.
                resposta=resposta.trim();
            }
            } finally {
                s.close();
            }
        } catch (Exception e) {
            Loga(e.getMessage());
            // Any I/O, discovery or parse failure yields null, the same result as when no server
            // answers.
            resposta = null;
        }
        return resposta;
    }
}
