/*
 * Packs a message with one object and unpacks it with another built by the same helper, so both
 * sides use the same field definitions.
 */
package waba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimpleISO8583Test {

    private static SimpleISO8583 mensagem() {
        SimpleISO8583 iso = new SimpleISO8583();
        iso.setType(2, "Card Number", SimpleISO8583.ISO_NUMERIC, 2, 19);
        iso.setType(4, "Amount", SimpleISO8583.ISO_NUMERIC, 0, 12);
        iso.setMTI("0200");
        return iso;
    }

    /** A second message unpacked into the same object shows only its own fields. */
    @Test
    public void segundaMensagemSemCamposDaPrimeira() {
        SimpleISO8583 envio = mensagem();
        envio.setData(2, "4111111111111111");
        envio.setData(4, "000000001000");
        SimpleISO8583 leitura = mensagem();
        assertEquals(SimpleISO8583.UNPACK_OK, leitura.unpack(envio.pack()));
        assertEquals("4111111111111111", leitura.getData(2));

        // Reuses the same leitura, so a value left over from the previous unpack would still show
        // up as field 2.
        envio.clrData(2);
        assertEquals(SimpleISO8583.UNPACK_OK, leitura.unpack(envio.pack()));
        assertFalse(leitura.isData(2));
        assertTrue(leitura.isData(4));
    }

    /** A variable field longer than its length prefix can count is not packed. */
    @Test
    public void campoMaiorQueOPrefixoNaoEmpacotado() {
        SimpleISO8583 envio = mensagem();
        // A hundred '4' characters, made by replacing each NUL of a new 100-char array. A
        // two-digit length prefix counts only up to 99.
        envio.setData(2, new String(new char[100]).replace('\0', '4'));
        assertNull(envio.pack());
    }
}
