/*
 * Loads two documents in turn into one XMLDocument and checks that the root element then comes
 * from the second.
 */
package xmljava;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XMLDocumentTest {

    /** A second document loaded into the same object replaces the first. */
    @Test
    public void segundoDocumentoSubstituiOPrimeiro() {
        XMLDocument doc = new XMLDocument();
        assertEquals(XMLDocument.XMLLOAD_OK, doc.loadFromString("<?xml version=\"1.0\"?><a><b>1</b></a>", XMLDocument.XMLLOADOPT_NONE));
        assertEquals(XMLDocument.XMLLOAD_OK, doc.loadFromString("<?xml version=\"1.0\"?><c>2</c>", XMLDocument.XMLLOADOPT_NONE));
        // A root left over from the first load would be a instead of c.
        assertEquals("c", doc.getRootElement().getName());
    }
}
