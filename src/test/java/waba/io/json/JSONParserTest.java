/*
 * Parses one document that mixes every value kind and walks it with chained get calls, by key for
 * objects and by index for arrays.
 */
package waba.io.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Parses a reply shaped like the Soluti ones SolutiCertification reads: nested objects, an array
 * of numbers, strings and a constant.
 */
public class JSONParserTest {

    @Test
    public void leObjetosAninhadosArraysENumeros() {
        JSONObject json = JSONParser.parse("{\"mensagem\": {\"emissao\": {\"status\": \"9\"}, "
                + "\"valores\": [12, -3.5, 7e2], \"ativo\": true}, \"nonce2\": \"ab12\"}");

        assertEquals(JSONObject.JSON_KIND_OBJECT, json.getKind());
        assertEquals("9", json.get("mensagem").get("emissao").get("status").toString());
        assertEquals("ab12", json.get("nonce2").toString());
        JSONObject valores = json.get("mensagem").get("valores");
        assertEquals(JSONObject.JSON_KIND_ARRAY, valores.getKind());
        assertEquals(3, valores.getChildCount());
        assertEquals(12, valores.get(0).toInteger());
        // A zero delta works because -3.5 and 700 are exact as floats.
        assertEquals(-3.5f, valores.get(1).toFloat(), 0f);
        // The exponent form 7e2 must read as 700.
        assertEquals(700f, valores.get(2).toFloat(), 0f);
        assertTrue(json.get("mensagem").get("ativo").toBoolean());
    }
}
