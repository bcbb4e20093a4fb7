/*
 * Checks ClsiServiceCompileRequest.parse on two valid requests, one relying on the defaults and
 * one overriding them, and on four texts it must refuse.
 */
package org.calvorio.clsi.protocol;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClsiServiceCompileRequestTest {
	@Test
	public void parsesResourcesAndDefaults() throws Exception {
		// The <token> element is never read, and the second resource has no text, only a url.
		ClsiServiceCompileRequest request = ClsiServiceCompileRequest.parse("<compile><token>x</token><resources>"
				+ "<resource path=\"main.tex\"><![CDATA[\\input{one}]]></resource>"
				+ "<resource path=\"one.tex\" url=\"http://127.0.0.1:8000/one.tex\"/></resources></compile>");
		assertEquals("pdflatex", request.getCompiler());
		assertEquals("pdf", request.getOutputFormat());
		assertEquals("main.tex", request.getRootResourcePath());
		assertEquals(2, request.getResources().size());
		assertEquals("\\input{one}", request.getResources().get(0).getContent());
		assertNull(request.getResources().get(0).getUrl());
		assertEquals("one.tex", request.getResources().get(1).getPath());
		assertEquals("http://127.0.0.1:8000/one.tex", request.getResources().get(1).getUrl());
		
		// The options sit inside <options>, which parse finds because it searches all descendants;
		// the empty <resources> element gives an empty list of resources.
		request = ClsiServiceCompileRequest.parse("<compile><options><compiler>latex</compiler>"
				+ "<output-format>dvi</output-format></options><resources root-resource-path=\"a.tex\"/></compile>");
		assertEquals("latex", request.getCompiler());
		assertEquals("dvi", request.getOutputFormat());
		assertEquals("a.tex", request.getRootResourcePath());
	}
	
	@Test
	public void refusesWhatIsNotACompileRequest() {
		// Each case pairs an input with a fragment of the message parse must give; the last case
		// has a <resource> without a path attribute.
		String[][] cases = {
			{ "not xml", "not XML" },
			{ "<clsi><resources/></clsi>", "not <compile>" },
			{ "<compile><options/></compile>", "no <resources>" },
			{ "<compile><resources><resource>x</resource></resources></compile>", "no path" },
		};
		for(String[] c : cases) {
			try {
				ClsiServiceCompileRequest.parse(c[0]);
				fail("Parsed " + c[0]);
			}
			catch(ClsiServiceFormatException e) {
				// The message is passed as the assertion text, so a failing case shows what parse
				// said.
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
	}
}
