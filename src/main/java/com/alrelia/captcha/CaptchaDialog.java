/*
 * Shows a verification web page in a dialog and sends at most one outcome to the Invoke it was
 * given. open builds the views, shows the dialog and calls load, which starts a 15-second timer.
 * The page then signals ready through the Bridge, which cancels the timer. A main-frame error, or
 * the timer running out, reveals a failure layer with a retry button. Bridge calls, the timer and
 * the dismiss listener all run on the main thread and share the settled and closed flags, so the
 * WebView is released only once.
 */
package com.alrelia.captcha;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

/**
 * 人机验证对话框：用 WebView 承载验证页，接收页面的就绪/完成/失败信号，
 * 完成时把验证参数作为结果回给 invoke。所有界面操作均在主线程（UI）上执行。
 */
@SuppressWarnings("deprecation")
final class CaptchaDialog {
  /** 注入到 WebView 的 JS 接口名。 */
  private static final String JS_BRIDGE = "atomCaptcha";

  private final Activity activity;
  private final String page;
  private final Invoke invoke;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Computed once from the page URL; the navigation filter in PageClient lets the main frame move
   * only within this origin.
   */
  private final String pageOrigin;

  private @Nullable Dialog dialog;
  private @Nullable WebView web;
  private @Nullable View failure;
  /**
   * Set once a result has gone to invoke, through answer or the error path in open; after that,
   * later answers are dropped.
   */
  private boolean settled;
  /**
   * Set by close, so a late timer or bridge call never touches the destroyed WebView.
   */
  private boolean closed;

  /** 超时仍未收到页面就绪信号时显示加载失败层。 */
  private final Runnable timeout = this::showFailure;

  public CaptchaDialog(Activity activity, String page, Invoke invoke) {
    this.activity = activity;
    this.page = page;
    this.invoke = invoke;
    this.pageOrigin = CaptchaPluginKt.originOf(Uri.parse(page));
  }

  /** 构建并展示对话框，在 show() 之后载入验证页。 */
  @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
  public void open() {
    // If building or showing throws, the partly built WebView is released and settled is set
    // before the error is reported, so no later answer call can also send a cancel.
    try {
      build();
      dialog.show();
    } catch (Exception e) {
      close();
      settled = true;
      invoke.reject("人机验证暂不可用，请稍后再试", e);
      return;
    }
    load();
  }

  private void load() {
    showPage();
    // Clearing any pending timer first means a retry restarts the 15-second window instead of
    // leaving an older timer running beside the new one.
    main.removeCallbacks(timeout);
    main.postDelayed(timeout, 15000L);
    web.loadUrl(page);
  }

  /** 构建对话框及其内容（标题栏 + WebView 页面 + 失败重试层），挂到 dialog 上但不展示。 */
  @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
  private void build() {
    dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
    Context ctx = dialog.getContext();

    // 仅在可调试构建中启用 WebView 远程调试。
    if ((activity.getApplicationInfo().flags
            & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)
        != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    web = new WebView(ctx);
    web.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    WebSettings s = web.getSettings();

    // 验证页需要运行 JavaScript 并回调 JS 接口。
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);

    // 权限最小化：关闭文件/内容访问与多窗口。
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    // HTTPS 页不得载入 HTTP 混合内容。
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    // 不使用缓存，每次都从网络加载验证页。
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);

    web.setWebViewClient(new PageClient());

    // 注入供验证页回调的 JS 接口。
    web.addJavascriptInterface(new Bridge(), JS_BRIDGE);

    View title = title(ctx);
    failure = failure(ctx);

    FrameLayout body = new FrameLayout(ctx);
    body.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // Added after the WebView, so when visible the failure layer is drawn on top of the page in
    // the same 360dp area.
    body.addView(failure, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    LinearLayout root = new LinearLayout(ctx);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(0, 0, 0, dp(12));
    root.addView(title, new LinearLayout.LayoutParams(
        MATCH_PARENT, WRAP_CONTENT));
    root.addView(
        body,
        new LinearLayout.LayoutParams(
            MATCH_PARENT, dp(360)));

    dialog.setContentView(root);

    Window w = dialog.getWindow();
    if (w != null) {
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(android.graphics.Color.parseColor("#17120E"));
      bg.setCornerRadius(dp(16));
      // The inset leaves a 16dp margin around the rounded background; the width spans the screen
      // and the height follows the content.
      w.setBackgroundDrawable(new InsetDrawable(bg, dp(16)));
      w.setLayout(MATCH_PARENT, WRAP_CONTENT);
    }

    // A touch outside, the close button and a successful onDone all end in dismiss, so this
    // listener is the common exit that releases the WebView.
    dialog.setCanceledOnTouchOutside(true);
    dialog.setOnDismissListener(dialog -> {
      // Sends cancel only if nothing has been answered yet; after onDone the result is already
      // settled, so this does nothing.
      answer(new JSObject().put("kind", "cancel"));
      close();
    });
  }

  /** 标题栏：标题 + 右上角关闭（取消）按钮。 */
  private View title(Context ctx) {
    TextView text = new TextView(ctx);
    text.setText("安全验证");
    text.setTextColor(android.graphics.Color.parseColor("#EDF1F7"));
    text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17f);
    text.setTypeface(Typeface.DEFAULT_BOLD);

    TextView close = new TextView(ctx);
    close.setText("×");
    close.setContentDescription("关闭");
    close.setTextColor(android.graphics.Color.parseColor("#B3FFFFFF"));
    close.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 26f);
    close.setGravity(Gravity.CENTER);
    close.setBackground(
        new RippleDrawable(ColorStateList.valueOf(android.graphics.Color.parseColor("#33FFFFFF")),
            null, null));
    // Closing goes through dismiss, so the dismiss listener reports cancel.
    close.setOnClickListener(view -> dialog.dismiss());

    LinearLayout bar = new LinearLayout(ctx);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(20), dp(8), dp(8), 0);
    // Zero width with weight 1 lets the title take the remaining width, which pushes the 48dp
    // close button to the right edge.
    bar.addView(text,
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    bar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
    return bar;
  }

  /** 加载失败时遮在页面上的层：失败提示 + 重试（重载页面）。 */
  private View failure(Context ctx) {
    TextView msg = new TextView(ctx);
    msg.setText("验证加载失败，请检查网络后重试");
    msg.setTextColor(android.graphics.Color.parseColor("#E2725B"));
    msg.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f);
    msg.setGravity(Gravity.CENTER);

    GradientDrawable border = new GradientDrawable();
    border.setCornerRadius(dp(8));
    border.setStroke(dp(1), android.graphics.Color.parseColor("#EDF1F7"));
    Button retry = new Button(ctx);
    retry.setText("重试");
    retry.setAllCaps(false);
    retry.setTextColor(android.graphics.Color.parseColor("#EDF1F7"));
    retry.setStateListAnimator(null);
    retry.setBackground(new RippleDrawable(
        ColorStateList.valueOf(android.graphics.Color.parseColor("#33FFFFFF")),
        border, null));
    retry.setPadding(dp(24), dp(8), dp(24), dp(8));
    // Retry reuses load, which hides this layer, restarts the timer and requests the page again.
    retry.setOnClickListener(view -> load());

    LinearLayout box = new LinearLayout(ctx);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setPadding(dp(16), 0, dp(16), 0);
    // Starts GONE, so it takes no space or touches over the page until showFailure reveals it.
    box.setVisibility(View.GONE);
    box.addView(msg, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    LinearLayout.LayoutParams retryLp =
        new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    retryLp.topMargin = dp(12);
    box.addView(retry, retryLp);
    return box;
  }

  private void showFailure() {
    // The timer or a late error can arrive after close has destroyed the WebView; this flag stops
    // any view change then.
    if (closed) return;
    main.removeCallbacks(timeout);
    // INVISIBLE rather than GONE keeps the WebView's layout while the failure layer covers it.
    web.setVisibility(View.INVISIBLE);
    failure.setVisibility(View.VISIBLE);
  }

  private void showPage() {
    failure.setVisibility(View.GONE);
    web.setVisibility(View.VISIBLE);
  }

  /** 结算 invoke：首次命中后置位，保证只 resolve 一次。 */
  private void answer(JSObject result) {
    if (settled) return;
    settled = true;
    invoke.resolve(result);
  }

  private void onReady() {
    // A ready signal after close is ignored; otherwise it cancels the timeout, so a slow but
    // successful load is not turned into a failure later.
    if (closed) return;
    main.removeCallbacks(timeout);
    showPage();
  }

  private void onDone(@Nullable String param) {
    // A null or empty parameter is ignored, and the dialog stays open waiting for another signal.
    if (param == null || param.isEmpty()) {
      return;
    }

    JSObject result = new JSObject().put("kind", "success").put("param", param);
    // Answering before dismiss matters: the dismiss listener then finds settled already set and
    // does not replace success with cancel.
    answer(result);
    dialog.dismiss();
  }

  private void onFail(@Nullable String message) {
    // 只记录消息的前 32 个字符。
    String head = message != null ? message.substring(0, Math.min(32, message.length())) : null;
    // Page failures are only logged; they neither show the failure layer nor settle the invoke. A
    // 50-character message is logged as its first 32 characters, and a null message is logged as
    // null.
    Log.i("CaptchaPlugin", "captcha page failed: " + head);
  }

  /** 释放 WebView：移除 JS 接口，从父视图中移除后 destroy。 */
  private void close() {
    // Idempotent: both open's error path and the dismiss listener may call it, and only the first
    // call releases anything.
    if (closed) return;
    closed = true;
    main.removeCallbacks(timeout);

    // web is null if build threw before creating it.
    if (web != null) {
      web.removeJavascriptInterface(JS_BRIDGE);
      ViewParent parent = web.getParent();
      if (parent instanceof ViewGroup) {
        ((ViewGroup) parent).removeView(web);
      }
      web.destroy();
    }
  }

  /** 验证页的导航客户端：主帧错误触发加载失败；主帧只允许同源导航。 */
  public final class PageClient extends WebViewClient {
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
      // 只认主帧的错误；子资源（图片/脚本）失败不阻断验证
      if (req.isForMainFrame()) {
        showFailure();
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
      // 主帧同源跳转放行，其余主帧跳转一律拦截
      if (!req.isForMainFrame()) return false;
      // A main-frame link to another path on the same origin returns false and loads; one to a
      // different host returns true and is dropped. If pageOrigin is null, every main-frame
      // navigation is dropped.
      if (pageOrigin != null && pageOrigin.equals(CaptchaPluginKt.originOf(req.getUrl()))) {
        return false;
      }
      return true;
    }
  }

  /** 注入给验证页的 JS 接口：把页面回调转到主线程处理。 */
  public final class Bridge {
    /**
     * JavaScript interface methods are called on a WebView background thread, so each one is
     * posted to main, where the flags and views are touched.
     */
    @JavascriptInterface
    public void ready() {
      main.post(() -> onReady());
    }

    @JavascriptInterface
    public void done(@Nullable String param) {
      main.post(() -> onDone(param));
    }

    @JavascriptInterface
    public void fail(@Nullable String message) {
      main.post(() -> onFail(message));
    }
  }

  /** dp 转像素，跟随系统密度。 */
  private int dp(int dp) {
    // With density 2.625, dp(16) gives 42.0, rounded to 42, and dp(360) gives 945.
    float density = activity.getResources().getDisplayMetrics().density;
    float px = dp * density;
    if (Float.isNaN(px)) {
      throw new IllegalArgumentException("Cannot round NaN value.");
    }
    return Math.round(px);
  }
}
