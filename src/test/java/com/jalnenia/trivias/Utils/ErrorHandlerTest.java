/*
 * These tests pin ErrorHandler's two lookups. getErrorCode takes the errorCode field from a JSON
 * reply and gives an empty string, never null, for anything else. getErrorMessage gives text only
 * for a code that has an err_ string, and null otherwise.
 */
package com.jalnenia.trivias.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jalnenia.trivias.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

	@Test
	public void codeComesFromTheEnvelopeAndIsNeverNull() {
		assertEquals("00_0000", ErrorHandler.getErrorCode("{\"errorCode\":\"00_0000\",\"response\":{}}"));
		assertEquals("01_0004", ErrorHandler.getErrorCode("{\"errorCode\":\"01_0004\",\"response\":null}"));
		// A missing field, a body that is not JSON, an empty body and null all give "".
		assertEquals("", ErrorHandler.getErrorCode("{\"response\":{}}"));
		assertEquals("", ErrorHandler.getErrorCode("Internal Server Error"));
		assertEquals("", ErrorHandler.getErrorCode(""));
		assertEquals("", ErrorHandler.getErrorCode(null));
	}

	@Test
	public void messageOnlyForCodesWithAnErrString() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(ctx.getString(R.string.err_01_0004), ErrorHandler.getErrorMessage("01_0004", ctx));
		// A well-formed code gives null when no err_ string exists for it.
		assertNull(ErrorHandler.getErrorMessage("00_0008", ctx));
		assertNull(ErrorHandler.getErrorMessage("Internal Server Error", ctx));
		assertNull(ErrorHandler.getErrorMessage("", ctx));
		assertNull(ErrorHandler.getErrorMessage(null, ctx));
		// Without a Context nothing can be looked up, so the result is null.
		assertNull(ErrorHandler.getErrorMessage("01_0004", null));
	}
}
