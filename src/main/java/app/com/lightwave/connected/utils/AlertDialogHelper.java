/*
 * Shows full-window image alerts, keeping one static AlertDialog at a time. Each display method
 * posts its work to the UI thread, dismisses any current dialog, inflates a layout, and resolves
 * image names to drawable ids by adding a language suffix and, for some images, a build-flavour
 * segment. It then shows the dialog as non-cancelable. The progress variant stores its bar, label,
 * handler and caller runnable in static fields, which updateProgress reads on every tick. dismiss
 * clears the dialog, the pending handler posts and all of that state.
 */
package app.com.lightwave.connected.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.com.lightwave.connected.BuildConfig;
import app.com.lightwave.connected.R;

import java.util.Locale;

public class AlertDialogHelper  {

	/**
	 * The one dialog currently shown. Every display method replaces it, dismiss sets it to null,
	 * and the update methods skip their work while it is null.
	 */
	private static AlertDialog dialog;

	/**
	 * Set only by displayAlertDialogWithProgressBar and cleared by dismiss, like progressText, the
	 * counters, handler and progressRunnable.
	 */
	private static ProgressBar progressBar;
	private static TextView  progressText;
	/**
	 * secLeft holds the whole seconds last written to the label. timeElapsed holds the
	 * milliseconds counted so far by updateProgress.
	 */
	private static int secLeft, timeElapsed;
	private static Handler handler;
	private static Runnable progressRunnable;


	/**
	 * The main image uses the flavour-specific drawable, while the two buttons use the plain
	 * localized one. The listeners are attached as given. Because the dialog is not cancelable,
	 * the back key does not close it.
	 */
	public static void displayAlertDialogWithTwoButtonsForBrand(final Activity context, final String imageName,
																final String topButtonImageName, final String bottomButtonImageName,
																final View.OnClickListener topListener, final View.OnClickListener bottomListener) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Going through dismiss also stops any running progress countdown, so a new alert
				// never leaves stale ticks posted.
				if (dialog != null) {
					dismiss();
				}

				View alert = View.inflate(context, R.layout.alert_with_image_two_buttons, null);
				ImageView topButton = alert.findViewById(R.id.alert_button_image_top);
				ImageView bottomButton = alert.findViewById(R.id.alert_button_image_bottom);
				topButton.setImageResource(getLocalizedDrawableId(context, topButtonImageName));
				bottomButton.setImageResource(getLocalizedDrawableId(context, bottomButtonImageName));
				topButton.setOnClickListener(topListener);
				bottomButton.setOnClickListener(bottomListener);


				ImageView alertImageView = (ImageView) alert.findViewById(R.id.alert_image_view);
				alertImageView.setImageResource(getAlertImageResId(context, imageName));


				// Not cancelable, so it closes only through dismiss or a later display call that
				// replaces it.
				dialog = new AlertDialog.Builder(context).setView(alert).setCancelable(false).create();
				// Setting custom window background
				if (dialog.getWindow() != null) {
					// A transparent window lets only the inflated layout show, without the default
					// dialog panel.
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				dialog.show();
			}

		});
	}

	/**
	 * Same as the brand variant, except the main image is resolved without the flavour segment.
	 * For example, "ic_x" in English resolves to "ic_x_e".
	 */
	public static void displayAlertDialogWithTwoButtons(final Activity context, final String imageName,
														final String topButtonImageName, final String bottomButtonImageName,
														final View.OnClickListener topListener, final View.OnClickListener bottomListener) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (dialog != null) {
					dismiss();
				}

				View alert = View.inflate(context, R.layout.alert_with_image_two_buttons, null);
				ImageView topButton = alert.findViewById(R.id.alert_button_image_top);
				ImageView bottomButton = alert.findViewById(R.id.alert_button_image_bottom);
				topButton.setImageResource(getLocalizedDrawableId(context, topButtonImageName));
				bottomButton.setImageResource(getLocalizedDrawableId(context, bottomButtonImageName));
				topButton.setOnClickListener(topListener);
				bottomButton.setOnClickListener(bottomListener);


				ImageView alertImageView = (ImageView) alert.findViewById(R.id.alert_image_view);
				alertImageView.setImageResource(getLocalizedDrawableId(context, imageName));


				dialog = new AlertDialog.Builder(context).setView(alert).setCancelable(false).create();
				// Setting custom window background
				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				dialog.show();
			}

		});
	}

	/**
	 * Single-button alert with a flavour-specific main image. A null listener is replaced by one
	 * that closes the dialog.
	 */
	public static void displayAlertDialogWithImageForBrand(final Activity context, final String imageName,
														   final String buttonImageName, final View.OnClickListener listener) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (dialog != null) {
					dismiss();
				}

				View alert = View.inflate(context, R.layout.alert_with_image, null);

				ImageView alertImageView = (ImageView) alert.findViewById(R.id.alert_image_view);
				alertImageView.setImageResource(getAlertImageResId(context, imageName));


				dialog = new AlertDialog.Builder(context).setView(alert).setCancelable(false).create();
				// Setting custom window background
				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}

				ImageView buttonImage = (ImageView) alert.findViewById(R.id.alert_button_image);
				buttonImage.setImageResource(getLocalizedDrawableId(context, buttonImageName));
				// Without a listener the button just closes the dialog
				alert.findViewById(R.id.alert_button_image).setOnClickListener(
						listener == null ? new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Goes through dismiss rather than the dialog directly, so the
								// static field and any progress state are cleared too.
								dismiss();
							}
						} : listener);
				dialog.show();
			}

		});
	}

	/**
	 * Shows only the flavour-specific image. With no button and no cancel, it stays up until
	 * dismiss or another display call.
	 */
	public static void displayAlertDialogWithImageNoButtonForBrand(final Activity context, final String imageName) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (dialog != null) {
					dismiss();
				}

				View alert = View.inflate(context, R.layout.alert_with_image, null);

				ImageView alertImageView = (ImageView) alert.findViewById(R.id.alert_image_view);
				alertImageView.setImageResource(getAlertImageResId(context, imageName));


				dialog = new AlertDialog.Builder(context).setView(alert).setCancelable(false).create();
				// Setting custom window background
				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}

				// GONE, unlike INVISIBLE, also removes the button's space from the layout.
				alert.findViewById(R.id.alert_button_image).setVisibility(View.GONE);
				dialog.show();
			}

		});
	}

	/**
	 * Unlike the brand variant, the listener is attached as passed, so a null listener leaves the
	 * button with no action.
	 */
	public static void displayAlertDialogWithImage(final Activity context, final String imageName,
													final String buttonImageName, final View.OnClickListener listener) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (dialog != null) {
					dismiss();
				}

				View alert = View.inflate(context, R.layout.alert_with_image, null);

				ImageView alertImageView = (ImageView) alert.findViewById(R.id.alert_image_view);
				alertImageView.setImageResource(getLocalizedDrawableId(context, imageName));


				dialog = new AlertDialog.Builder(context).setView(alert).setCancelable(false).create();
				// Setting custom window background
				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}

				ImageView buttonImage = (ImageView) alert.findViewById(R.id.alert_button_image);
				buttonImage.setImageResource(getLocalizedDrawableId(context, buttonImageName));

				alert.findViewById(R.id.alert_button_image).setOnClickListener(listener);

				dialog.show();
			}

		});
	}

	/**
	 * timeLeft is in milliseconds and is split into 100 steps. With 10000 ms, the runnable is
	 * first posted after 100 ms and secLeft starts at 11. The runnable is only posted, never run
	 * directly here. Repeated ticks depend on it calling updateProgress, which reposts it. Unlike
	 * the other display methods, no transparent window background is set.
	 */
	public static void displayAlertDialogWithProgressBar(final Activity context, final String imageName, final Runnable runnable, final int timeLeft) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (dialog != null) {
					dismiss();
				}

				View alert = View.inflate(context, R.layout.alert_with_image_progress, null);

				// Setup the progress bar
				progressBar = (ProgressBar) alert.findViewById(R.id.progress_bar);
				// Tints only the progress drawable, drawing the filled part in red.
				progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

				// Setup the progress text numbers
				progressText = (TextView) alert.findViewById(R.id.progress_textview);
				progressText.setTextColor(Color.RED);

				ImageView alertImageView = (ImageView) alert.findViewById(R.id.alert_image_view);
				alertImageView.setImageResource(getAlertImageResId(context, imageName));

				dialog = new AlertDialog.Builder(context).setView(alert).setCancelable(false).create();
				// The main looper makes the posted runnable run on the UI thread, where the views
				// may be touched.
				handler = new Handler(Looper.getMainLooper());
				progressRunnable = runnable;
				// The first step fires after one hundredth of the total time.
				handler.postDelayed(progressRunnable, timeLeft / 100);

				// Reset here as well, because the same static counters serve every countdown.
				timeElapsed = 0;
				secLeft = timeLeft / 1000 + 1;
				dialog.show();
			}

		});
	}

	/**
	 * The main image is flavour-specific, and the three buttons use plain localized images with
	 * their own listeners.
	 */
	public static void displayAlertDialogWithImageAndThreeButtonsForBrand(final Activity context, final String imageName,
																		  final String topButtonImageName, final String middleButtonImageName
			, final String bottomButtonImageName, final View.OnClickListener topListener, final View.OnClickListener middleListener
			, final View.OnClickListener bottomListener) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (dialog != null) {
					dismiss();
				}

				View alert = View.inflate(context, R.layout.alert_with_image_three_buttons, null);

				ImageView alertImageView = (ImageView) alert.findViewById(R.id.alert_image_view);
				alertImageView.setImageResource(getAlertImageResId(context, imageName));

				ImageView topButton = alert.findViewById(R.id.alert_button_image_top);
				ImageView middleButton = alert.findViewById(R.id.alert_button_middle);
				ImageView bottomButton = alert.findViewById(R.id.alert_button_image_bottom);

				topButton.setImageResource(getLocalizedDrawableId(context, topButtonImageName));
				middleButton.setImageResource(getLocalizedDrawableId(context, middleButtonImageName));
				bottomButton.setImageResource(getLocalizedDrawableId(context, bottomButtonImageName));

				topButton.setOnClickListener(topListener);
				middleButton.setOnClickListener(middleListener);
				bottomButton.setOnClickListener(bottomListener);

				dialog = new AlertDialog.Builder(context).setView(alert).setCancelable(false).create();
				// Setting custom window background
				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}

				dialog.show();
			}

		});
	}


	/**
	 * Inflates a layout that contains a progress bar, but starts no handler and sets no progress
	 * fields, so updateProgress is not driven by this method.
	 */
	public static void displayAlertWithImageTwoButtonsAndProgressBarForBrand(final Activity context, final String imageName,
																			 final String topButtonImageName, final String bottomButtonImageName,
																			 final View.OnClickListener topListener, final View.OnClickListener bottomListener) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (dialog != null) {
					dismiss();
				}

				View alert = View.inflate(context, R.layout.alert_with_image_two_buttons_progress_bar, null);

				ImageView topButton = alert.findViewById(R.id.alert_button_image_top);
				ImageView bottomButton = alert.findViewById(R.id.alert_button_image_bottom);

				topButton.setImageResource(getLocalizedDrawableId(context, topButtonImageName));
				bottomButton.setImageResource(getLocalizedDrawableId(context, bottomButtonImageName));

				topButton.setOnClickListener(topListener);
				bottomButton.setOnClickListener(bottomListener);

				// The antenna connection image uses the generic localized drawable, others the brand one
				if (imageName.equals("ic_antenna_connection"))
					((ImageView) alert.findViewById(R.id.alert_image_view)).setImageResource(getLocalizedDrawableId(context, imageName));
				else
					((ImageView) alert.findViewById(R.id.alert_image_view)).setImageResource(getAlertImageResId(context, imageName));

				dialog = new AlertDialog.Builder(context).setView(alert).setCancelable(false).create();
				// Setting custom window background
				if (dialog.getWindow() != null) {
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}

				dialog.show();
			}

		});
	}

	/**
	 * Advances the countdown by one step and reposts the stored runnable. Pass the same timeLeft
	 * given to displayAlertDialogWithProgressBar, so the step length matches. It stops reposting
	 * once dialog is null or the bar reaches 100. Views are touched directly, so it relies on
	 * being called on the UI thread, as it is from the runnable posted on the main-looper handler.
	 */
	public static void updateProgress(final int timeLeft) {
		if (dialog!= null && progressBar.getProgress() < 100) {
			// Each call counts one step of timeLeft/100 ms. With 10000 ms, the first call gives
			// elapsed 100 and time 9900.
			timeElapsed += timeLeft / 100;
			int time = timeLeft - timeElapsed;

			// secLeft is stored as time/1000 + 1, so this differs on every tick and the label is
			// rewritten each time. 9900 gives "10s", and any time below 1000 gives "1s".
			if (time / 1000 != secLeft) {
				secLeft = time / 1000 + 1;
				progressText.setText(String.format("%ss", String.valueOf(secLeft)));
			}

			progressBar.incrementProgressBy(1);
			progressBar.invalidate();
			// Reposting keeps the loop alive. Without it the bar would advance only once per
			// external call.
			handler.postDelayed(progressRunnable, timeLeft / 100);
		}
	}

	public static void updateAlertImage(final Activity context, final String imageName) {
		// The lookup runs on the UI thread after any display call posted before it, so it reaches
		// the dialog that call shows. Without a dialog, or a layout without that view, nothing
		// changes.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView alertImage = dialog == null ? null : (ImageView) dialog.findViewById(R.id.alert_image_view);
				if (alertImage != null) {
					alertImage.setImageResource(getLocalizedDrawableId(context, imageName));
				}
			}
		});
	}

	public static void updateUniqueButton(final Activity context, final String imageName) {
		// Only layouts with a single button have this id; otherwise, or without a dialog, the call
		// does nothing. Like updateAlertImage, the lookup runs on the UI thread.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView buttonImage = dialog == null ? null : (ImageView) dialog.findViewById(R.id.alert_button_image);
				if (buttonImage != null) {
					buttonImage.setImageResource(getLocalizedDrawableId(context, imageName));
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread, not posted, so state is cleared at once. Safe to call with
	 * nothing shown, since every step is guarded or is a plain reset.
	 */
	public static void dismiss() {
		if (dialog != null) {
			// Any exception from closing the window is printed and swallowed, so the fields below
			// are still reset.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog = null;
		}

		if (handler != null) {
			// Clear runnable
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		progressBar = null;
		progressText = null;
		timeElapsed = 0;
		secLeft = 0;
	}

	/**
	 * French system language gives the "_f" suffix and any other language gives "_e", so "btn_ok"
	 * in French resolves to "btn_ok_f". getIdentifier returns 0 when no drawable has that name.
	 */
	private static int getLocalizedDrawableId(final Activity context, final String name) {
		String idName = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())? name + "_f" : name + "_e";
		return context.getResources().getIdentifier(idName, "drawable", context.getPackageName());
	}

	// Picks the drawable variant of the current brand
	private static int getAlertImageResId(final Activity context, final String name) {
		// The smartControl flavour always uses the "_connected" variant.
		if(BuildConfig.FLAVOR.equals("carlink")) {
			// Only the "carlink" flavour takes this branch; any other flavour value falls through
			// to the "_connected" lookup.
			return getCarlinkImageResId(context, name);
		}
		else {
			return getConnectedImageResId(context, name);
		}
	}

	/**
	 * For example, "ic_x" in English resolves to "ic_x_carlink_e".
	 */
	private static int getCarlinkImageResId(final Activity context, final String name) {
		String idName = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())? name + "_carlink_f" : name + "_carlink_e";
		return context.getResources().getIdentifier(idName, "drawable", context.getPackageName());
	}

	/**
	 * For example, "ic_x" in French resolves to "ic_x_connected_f". The result is 0 if that
	 * drawable does not exist.
	 */
	private static int getConnectedImageResId(final Activity context, final String name) {
		String idName = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())? name + "_connected_f" : name + "_connected_e";
		return context.getResources().getIdentifier(idName, "drawable", context.getPackageName());
	}

}
