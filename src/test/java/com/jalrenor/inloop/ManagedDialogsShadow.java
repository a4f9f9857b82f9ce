/*
 * A Robolectric shadow for Activity that forwards showDialog, dismissDialog and removeDialog to
 * Activity's real methods. The platform then keeps its own managed-dialog records, so a later
 * show, dismiss or remove of the same ID acts on the dialog it created. It applies only in tests
 * whose Robolectric configuration lists this shadow.
 */
package com.jalrenor.inloop;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds managed dialogs through onCreateDialog(int) alone, which the
 * app's screens don't override; this hands managed dialogs back to the platform's own code, which
 * calls onCreateDialog(int, Bundle) as a device does.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
	/**
	 * The activity this shadow stands beside, injected by Robolectric, so the calls reach its real
	 * methods.
	 */
	@RealObject private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(PlatformDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id) {
		reflector(PlatformDialogs.class, activity).showDialog(id);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(PlatformDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(PlatformDialogs.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface PlatformDialogs {
		@Direct boolean showDialog(int id, Bundle args);
		@Direct void showDialog(int id);
		@Direct void dismissDialog(int id);
		@Direct void removeDialog(int id);
	}
}
