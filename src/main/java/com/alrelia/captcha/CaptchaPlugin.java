/*
 * Exposes a verify command that reads the target URL from the invoke's arguments and opens a
 * CaptchaDialog for that URL on the UI thread.
 */
package com.alrelia.captcha;

import android.app.Activity;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

@TauriPlugin
public final class CaptchaPlugin extends Plugin {
  private final Activity activity;

  public CaptchaPlugin(Activity activity) {
    super(activity);
    this.activity = activity;
  }

  @Command
  public void verify(Invoke invoke) {
    VerifyArgs args = invoke.argMapper.map(VerifyArgs.class, invoke.args);
    String url = args.getUrl();

    // The dialog creates views, so it must be built on the UI thread.
    activity.runOnUiThread(
        () -> new CaptchaDialog(activity, url, invoke).open());
  }
}
