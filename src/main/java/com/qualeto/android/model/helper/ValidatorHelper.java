/*
 * Checks form input with small validators, each returning either PASS_VALIDATION or the string
 * resource id of the message to show. validate calls can be chained on one helper, which keeps
 * each failure in call order so the caller can show the first. Failures accumulate across calls,
 * so each submission needs a fresh helper.
 */
package com.qualeto.android.model.helper;

import android.util.Patterns;

import com.qualeto.android.R;

import java.util.ArrayList;
import java.util.List;

public class ValidatorHelper {
	public static interface ConstraintValidator<T> {
		public static final int PASS_VALIDATION = 0;

		/**
		 * valid if returns {@value #PASS_VALIDATION}
		 */
		public int validate(T value);
	}

	public static final ConstraintValidator<String> EMAIL_VALIDATOR = new ConstraintValidator<String>() {

		@Override
		public int validate(String email) {
			// Empty and malformed addresses get different messages, and the pattern runs only on
			// non-empty input; null input throws.
			if (email.length() == 0) {
				return R.string.toast_email_empty;
			} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				return R.string.toast_email_invalid;
			}

			return PASS_VALIDATION;
		}
	};

	public static final ConstraintValidator<String> PASSWORD_VALIDATOR = new ConstraintValidator<String>() {

		@Override
		public int validate(String password) {
			// Only length is checked: "abc12" (5 chars) fails, "abc123" passes.
			if (password.length() < 6) {
				return R.string.toast_password_invalid;
			}

			return PASS_VALIDATION;
		}
	};

	public static final ConstraintValidator<String> SCREEN_NAME_VALIDATOR = new ConstraintValidator<String>() {

		@Override
		public int validate(String screenName) {
			if (screenName.length() == 0) {
				return R.string.toast_screenname_empty;
			} else if (!screenName
					.matches("[\\p{InCJK_Unified_Ideographs}\\p{Alpha}][\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+")) {
				return R.string.toast_screenname_invalid;
			}

			return PASS_VALIDATION;
		}
	};

	private List<Integer> errors = new ArrayList<Integer>();

	public <T> ValidatorHelper validate(ConstraintValidator<T> validator,
			T value) {
		int result = validator.validate(value);
		if (result != ConstraintValidator.PASS_VALIDATION) {
			errors.add(result);
		}

		return this;
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	/**
	 * Resource id of the earliest failed check; call only after hasError returns true, because
	 * get(0) throws on an empty list.
	 */
	public int getFirstError() {
		return errors.get(0);
	}
}
