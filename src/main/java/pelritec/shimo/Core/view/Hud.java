/*
 * Wraps a centered progress dialog that shows a loading message. The constructor creates and
 * centers one HudDialog, which lasts as long as this object. showMessage and showMessageCancelable
 * set its title and whether a touch outside closes it, then show it. dismiss hides it and resets
 * its spinner and icon. HudDialog inflates the layout, keeps the title, spinner and icon views,
 * and changes how the back key is handled.
 */
package pelritec.shimo.Core.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import pelritec.shimo.shimowendang.R;

public class Hud
{
	public static int STYLE_DEFAULT = 0;
	public static int STYLE_ALT = 1;

	/**
	 * Non-null after construction; every method except isShowing uses it without a check.
	 */
	private HudDialog hudDialog;

	public Hud(Context context)
	{
		this.hudDialog = null;
		this.createDialog(context);
	}

	private void createDialog(Context context)
	{
		if (this.hudDialog == null)
		{
			this.hudDialog = new HudDialog(context);
		}
		// Runs each time createDialog is called, even when the dialog already exists.
		this.hudDialog.applyCenterLayout();
	}

	public void showMessage(String message)
	{
		this.hudDialog.setTitle(message);
		this.hudDialog.setCanceledOnTouchOutside(false);
		this.hudDialog.show();
	}

	public void showMessageCancelable(String message, boolean cancelable)
	{
		this.hudDialog.setTitle(message);
		this.hudDialog.setCanceledOnTouchOutside(cancelable);
		this.hudDialog.show();
	}

	public boolean isShowing()
	{
		return this.hudDialog!=null?this.hudDialog.isShowing():false;
	}

	public void dismiss()
	{
		this.hudDialog.dismiss();
		// Sets the spinner back to visible and the icon to hidden, so the next show starts in the
		// loading state whatever icon was shown before.
		this.hudDialog.progressBar.setVisibility(View.VISIBLE);
		this.hudDialog.iconView.setVisibility(View.INVISIBLE);
	}

	static class HudDialog extends Dialog
	{

		public TextView titleView;
		public ProgressBar progressBar;
		public ImageView iconView;
		private Window window = null;

		public HudDialog(Context context)
		{
			super(context, R.style.dialog_theme);
			LayoutInflater inflater = LayoutInflater.from(context);
			View newView = inflater.inflate(R.layout.layout_hud, null);
			this.progressBar = newView.findViewById(R.id.hud_progress_bar);
			this.titleView = newView.findViewById(R.id.hud_title_textView);
			this.iconView = newView.findViewById(R.id.hud_icon_imageView);
			this.setContentView(newView);
		}

		public void applyCenterLayout()
		{
			this.window = this.getWindow();
			WindowManager.LayoutParams wl = this.window.getAttributes();
			wl.x = 0;
			wl.y = 0;
			wl.gravity = Gravity.CENTER;
			this.window.setAttributes(wl);
		}
		public void setTitle(String message)
		{
			// message must be non-null; an empty one shows a fixed default text instead.
			if (message.length() > 0)
			{
				this.titleView.setText(message);
			}
			else
			{
				this.titleView.setText("加载中");
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// The key is passed on as the home key, so the base Dialog does not start its back
				// handling, and back does not cancel the HUD.
				return super.onKeyDown(KeyEvent.KEYCODE_HOME, event);
			}
			return super.onKeyDown(keyCode, event);
		}
	}
}
