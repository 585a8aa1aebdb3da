// Host stand-in for Robolectric, whose makeText toasts have no view: a device gives apps that
// target SDK 29 or lower a LinearLayout with the message's TextView at 0, which Main.showToast reads.
package com.garvolia.words;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast
{
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration)
	{
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView message = new TextView(context);
		message.setText(text);
		LinearLayout layout = new LinearLayout(context);
		layout.addView(message);
		toast.setView(layout);
		return toast;
	}
}
