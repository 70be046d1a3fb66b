/*
 * Drives SAT against CanalGravador, a Canal that stores each frame and request id it receives and
 * returns whatever resposta holds at the moment of the call. The first test sends five commands
 * through one SAT and checks each frame by its position in enviados, so the order of the calls
 * matters. The second test leaves resposta unset to reach the retry reply.
 */
package com.ixbefen.sat.comunica;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * SAT frames each command as "|code|session|args" and hands it to its Canal with the session as
 * request id; the Canal's reply is returned, and a missing reply becomes the retry reply.
 */
public class SATTest {

    /** Records what is sent and answers with a fixed reply. */
    private static class CanalGravador implements Canal {
        final List<String> enviados = new ArrayList<String>();
        final List<Integer> ids = new ArrayList<Integer>();
        /**
         * Starts null, and semRespostaDevolveTenteNovamente depends on that to stand for a Canal
         * that gives no reply.
         */
        String resposta;

        @Override
        public String envia(String envio, int idRequisicao) {
            enviados.add(envio);
            ids.add(idRequisicao);
            return resposta;
        }
    }

    @Test
    public void enviaComandosEmolduradosERetornaResposta() {
        CanalGravador canal = new CanalGravador();
        SAT sat = new SAT(canal);

        canal.resposta = "000042|08000|SAT em operação||";
        assertEquals(canal.resposta, sat.ConsultarSAT(42));
        // Session 42 appears in the frame zero-padded to six digits, after command code 05.
        assertEquals("|05|000042", canal.enviados.get(0));
        assertEquals(Integer.valueOf(42), canal.ids.get(0));

        canal.resposta = "000043|06000|0000|Emitido com sucesso|||PENGZT4=";
        assertEquals(canal.resposta, sat.EnviarDadosVenda(43, "123456789", "<CFe/>"));
        assertEquals("|03|000043|123456789|<CFe/>", canal.enviados.get(1));

        // The return value is not checked; only the frame is.
        sat.AtivarSAT(44, 1, "123456789", "16716114000172", 35);
        assertEquals("|01|000044|1|123456789|16716114000172|35", canal.enviados.get(2));

        sat.CancelarUltimaVenda(45, "CFe35240112345678000190590000000010000011234", "<CFeCanc/>", "123456789");
        assertEquals("|04|000045|CFe35240112345678000190590000000010000011234|<CFeCanc/>|123456789", canal.enviados.get(3));

        sat.TrocarCodigoDeAtivacao(46, "123456789", 1, "987654321", "987654321");
        assertEquals("|15|000046|123456789|1|987654321|987654321", canal.enviados.get(4));
    }

    @Test
    public void semRespostaDevolveTenteNovamente() {
        CanalGravador canal = new CanalGravador();

        String resposta = new SAT(canal).ConsultarSAT(7);

        assertEquals("000007|08098|SAT em processamento. Tente novamente.||", resposta);
        // Splitting on the pipe puts the session at index 0 and the status code at index 1.
        assertEquals("08098", resposta.split("\\|")[1]);
    }
}
