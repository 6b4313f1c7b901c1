/*
 * Checks gettagvalue on a message holding a plain element, one whose name only starts with the
 * tag, and one with attributes: RequestNumberX is skipped, and the attributed element counts as
 * index 1.
 */
package velvavio;

import static org.junit.Assert.*;

import org.junit.Test;

public class GrepElementTagTest {
	GrepElementTag greptag = new GrepElementTag();

	@Test
	public void findsTheIndexthElementOrNull() {
		String message = "<R><RequestNumber>1</RequestNumber><RequestNumberX>9</RequestNumberX><RequestNumber id=\"b\">2</RequestNumber></R>";
		assertEquals("1", greptag.gettagvalue(message, "RequestNumber", 0));
		assertEquals("2", greptag.gettagvalue(message, "RequestNumber", 1));
		assertNull(greptag.gettagvalue(message, "RequestNumber", 2));
		assertNull(greptag.gettagvalue(message, "Missing", 0));
		assertNull(greptag.gettagvalue("not xml", "RequestNumber", 0));
	}
}
