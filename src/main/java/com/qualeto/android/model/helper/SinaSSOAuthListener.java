/*
 * Callbacks for a single sign-on flow: completion with a response map, an error message, or
 * cancellation.
 */
package com.qualeto.android.model.helper;

import java.util.Map;

public interface SinaSSOAuthListener {
	
	void onComplete(Map<String, Object> response);

	void onError(String error);

	void onCancel();
	
}
