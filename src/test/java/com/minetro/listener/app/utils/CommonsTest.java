/*
 * Checks that Commons.fixLinks keeps an https link as written and, for a bare www address given
 * twice, links each place once with http in the href.
 */
package com.minetro.listener.app.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonsTest {

	@Test
	public void fixLinksKeepsSecureLinksAndLinksEachPlaceOnce() {
		assertEquals("see <a href=\"https://www.example.com/a\">https://www.example.com/a</a>",
				Commons.fixLinks("see https://www.example.com/a"));
		assertEquals("<a href=\"http://www.example.com\">www.example.com</a> and <a href=\"http://www.example.com\">www.example.com</a>",
				Commons.fixLinks("www.example.com and www.example.com"));
	}
}
