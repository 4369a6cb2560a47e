/*
 * Shows a payment page in a full-screen, borderless dialog that hosts a TapPaymentWebView, and
 * reports the result through WebPayCallback. newInstance stores the entrance URL and a Referer
 * value in the arguments. onViewCreated then reads them, binds the views, installs a delegate on
 * the web view and loads the entrance URL, so initArguments has to run before initView. The
 * delegate reroutes navigation: URLs with the configured prefix are reloaded with a Referer
 * header, and non-network schemes are handed to other apps. A finished page on the entrance host
 * with a non-empty fragment fires the matching callback and closes the dialog 800 ms later.
 */
package com.tapsdk.payment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tapsdk.payment.R;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.HoloThemeHelper;
import com.tds.common.widgets.dialog.SafeDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class TapPaymentDialogFragment extends SafeDialogFragment {

    public static final String TAG = "TapPaymentDialogFragment";
    /**
     * Compared against the lowercased URL in isWXH5Pay, so this prefix must itself stay lowercase
     * or it will never match.
     */
    private static final String WX_PAY_URL_PREFIX = "https://wx.tenpay.com";
    /**
     * Both scheme constants are compared case-sensitively with uri.getScheme() in
     * startSchemeIntent, only to pick the "not installed" toast text.
     */
    private static final String SCHEMA_WX_PAY = "weixin";
    private static final String SCHEMA_ALI_PAY = "alipays";

    private static final String ARGUMENT_PAYMENT_URL = "argument_payment_url";

    private static final String ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME = "argument_wx_authorized_domain_name";

    /**
     * Sent as the Referer header value when a prefix-matched URL is reloaded; it is "" when the
     * argument was missing or empty.
     */
    private String wxAuthorizedDomainName;
    /**
     * Its host decides which load errors show the retry view and which finished pages are checked
     * for a result fragment.
     */
    private String webEntranceUrl;
    private TapPaymentWebView containerWebView;
    private ImageView closeButton;
    protected LinearLayout netErrorView;
    protected ImageView netErrorImageView;
    protected TextView netErrorTextView;

    /**
     * Cleared in onDestroy; every use null-checks it, so events arriving after destroy reach no
     * caller.
     */
    private WebPayCallback webPayCallback;

    public interface WebPayCallback {
        void paySuccess(String successMessage);

        void payFail(String failMessage, String failUrlMessage);

        void userCancel(String cancelMessage);
    }

    public void setWebPayCallback(WebPayCallback webPayCallback) {
        this.webPayCallback = webPayCallback;
    }

    /**
     * Null or empty values are not stored, so initArguments reads "" for them through its
     * defaults.
     */
    public static TapPaymentDialogFragment newInstance(String url, String wxAuthorizedDomainName) {
        Bundle args = new Bundle();
        TapPaymentDialogFragment fragment = new TapPaymentDialogFragment();
        fragment.setArguments(args);

        if (!TextUtils.isEmpty(url)) {
            args.putString(ARGUMENT_PAYMENT_URL, url);
        }
        if (!TextUtils.isEmpty(wxAuthorizedDomainName)) {
            args.putString(ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME, wxAuthorizedDomainName);
        }
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Title removal has to be requested before the dialog gets content, so it is done on the
        // fresh dialog before it is returned.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog frame; onStart then stretches the window to fill the screen.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public void onStart() {
        super.onStart();

        final Activity activity = getActivity();
        final Dialog dialog = getDialog();

        // With a dead activity or no window, the early returns leave the window at its default
        // size and background.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        if (dialog == null || dialog.getWindow() == null) {
            return;
        }

        // These params are edited here and applied at the end; on Android P and above they are
        // also applied early so the cutout mode takes effect.
        final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            View decorView = window.getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Lets the dialog content extend into a display cutout on the short screen edges.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        HoloThemeHelper.fixHoloDialogBlueLine(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tappayment_webview_pay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initArguments();
        bindView(view);
        initView();
    }

    private void bindView(View view) {
        FrameLayout containerFrameLayout = view.findViewById(R.id.containerFrameLayout);
        containerFrameLayout.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Rounds the clip to 8dp corners; the outline is computed from the view's current
                // size, so it follows the container when its layout changes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.dp2px(getActivity(), 8));
            }
        });
        containerFrameLayout.setClipToOutline(true);

        containerWebView = view.findViewById(R.id.containerWebView);
        closeButton = view.findViewById(R.id.closeButton);
        netErrorView = view.findViewById(R.id.netErrorView);
        netErrorImageView = view.findViewById(R.id.netErrorImageView);
        netErrorTextView = view.findViewById(R.id.netErrorTextView);

        containerWebView.setBackgroundColor(Color.TRANSPARENT);

        containerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (containerWebView.getBackground() != null) {
            containerWebView.getBackground().setAlpha(0);
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webPayCallback != null) {
                        // Cancel is reported with an empty message before dismissing, unlike the
                        // page-driven cancel, which passes the URL.
                        webPayCallback.userCancel("");
                    }
                    dismissIfShowing();
                }
            });
        }

        // Starts hidden; showErrorView only fills and shows it while it is hidden, so repeated
        // errors do not redo the update.
        netErrorView.setVisibility(View.GONE);
        // Tapping retries the current page and hides the view. If the web view has no URL yet, it
        // loads the entrance URL and leaves the error view visible until a load replaces it.
        netErrorView.setOnClickListener(v -> {
            String refreshUrl = containerWebView.getUrl();
            if (refreshUrl != null && refreshUrl.length() > 0) {
                netErrorView.setVisibility(View.GONE);
                loadWebView(refreshUrl);
            } else {
                loadWebView(webEntranceUrl);
            }
        });
    }

    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The "" defaults keep both fields non-null when a key is absent. If there are no
            // arguments at all, they stay null, and loadWebView skips an empty or null URL.
            this.webEntranceUrl = arguments.getString(ARGUMENT_PAYMENT_URL, "");
            this.wxAuthorizedDomainName = arguments.getString(ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME, "");
        }
    }

    /**
     * Returns before installing the delegate or loading anything if the activity is gone, so the
     * web view stays blank.
     */
    protected void initView() {
        final Activity activity = this.getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        //webviewclient
        containerWebView.setWebViewClientDelegate(new TapPaymentWebView.TDSWebViewClientDelegate() {

            @Override
            public void onPageLoadingCompleted() {

            }

            @Override
            public void onReceivedTitle(String title) {

            }

            @Override
            public void showErrorView(final int errorType) {
                final Activity activity = getActivity();
                if (ActivityUtils.isActivityNotAlive(activity)) {
                    return;
                }

                //只处理主页面加载异常
                if (containerWebView != null && containerWebView.getUrl() != null
                        && !TextUtils.isEmpty(HttpUtil.extractUrlHost(webEntranceUrl))
                        && containerWebView.getUrl().contains(HttpUtil.extractUrlHost(webEntranceUrl))) {
                    // This point is reached only when the current URL contains the entrance host.
                    // A failure while another host's page is current leaves the view hidden.
                    if (netErrorView.getVisibility() == View.GONE) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // NETWORK_ERROR picks the network image and retry text; any other
                                // type picks the loading-error pair.
                                netErrorImageView.setImageResource(errorType == TapPaymentWebView.NETWORK_ERROR ?
                                        R.drawable.tappayment_img_network_err : R.drawable.tappayment_img_web_loading_err);
                                netErrorTextView.setText(errorType == TapPaymentWebView.NETWORK_ERROR ?
                                        R.string.tappayment_network_error_safe_retry : R.string.tappayment_loading_error_retry);
                                netErrorView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                //微信H5支付
                if (isWXH5Pay(url)) {
                    Map<String, String> extraHeaders = new HashMap<>();
                    // With an empty domain name the header is sent with an empty value.
                    extraHeaders.put("Referer", wxAuthorizedDomainName);

                    Map<String, String> queries = new HashMap<>();
                    // The query map is empty, so buildUrl gets no extra parameters to add to the
                    // URL.
                    final String targetUrl = HttpUtil.buildUrl(url, queries);
                    containerWebView.loadUrl(targetUrl, extraHeaders);
                    // Returning true stops the WebView's own navigation, because the page was just
                    // loaded with the extra header.
                    return true;
                } else {
                    // Non-http(s), non-javascript URLs, such as a "weixin:" link, go to
                    // startSchemeIntent. It always returns true, so the WebView never tries to
                    // load them itself.
                    if (!(URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url))) {
                        Uri uri = null;
                        try {
                            uri = Uri.parse(url);
                        } catch (Exception e) {
                            // If the URL cannot be parsed, the WebView is left to handle it.
                            return false;
                        }

                        // take start scheme intent
                        if (uri != null) {
                            return startSchemeIntent(uri);
                        }
                    } else {
                        String host = HttpUtil.extractUrlHost(url);
                        String file = HttpUtil.extractUrlFile(url);
                        // A network URL whose host contains "tfs.alipay" and whose file part
                        // contains "alipay" is opened by an external browsable activity. If
                        // starting it throws, the error is logged and the WebView loads the URL
                        // instead.
                        if (host.contains("tfs.alipay") && file.contains("alipay")) {
                            try {
                                //手动打开支付宝链接
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                return true;
                            } catch (Exception e) {
                                TapPaymentLogger.e(e.toString());
                                return false;
                            }
                        }
                    }
                }

                // Every other URL, including ordinary http(s) pages, is loaded by the WebView as
                // usual.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Uri uri = null;
                try {
                    uri = Uri.parse(url);
                } catch (Exception e) {
                    return;
                }

                if (uri == null) {
                    return;
                }
                // The close button becomes visible as soon as any page finishes, even one from a
                // foreign host.
                closeButton.setVisibility(View.VISIBLE);
                String entranceHost = HttpUtil.extractUrlHost(webEntranceUrl);
                // Results are read only from pages on the entrance host, matched
                // case-insensitively, so redirects through other hosts cannot trigger callbacks.
                if (!TextUtils.isEmpty(entranceHost)
                        && entranceHost.equalsIgnoreCase(HttpUtil.extractUrlHost(url))) {
                    String urlHash = HttpUtil.extractUrlHash(url);
                    if (urlHash != null && urlHash.length() > 0) {
                        // The checks run in order. A fragment such as "result-success-after-fail"
                        // contains both words, so it reports success, because "success" is tested
                        // first.
                        if (urlHash.contains("success")) {
                            if (webPayCallback != null) {
                                webPayCallback.paySuccess(url);
                            }
                        } else if (urlHash.contains("fail")) {
                            if (webPayCallback != null) {
                                webPayCallback.payFail("web pay fail", url);
                            }
                        } else if (urlHash.contains("cancel")) {
                            if (webPayCallback != null) {
                                webPayCallback.userCancel(url);
                            }
                        }

                        // Scheduled for every non-empty fragment on the entrance host, even one
                        // with none of the three words, so such a page also closes the dialog
                        // after 800 ms.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissIfShowing();
                            }
                        }, 800);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url) {

            }
        });

        loadWebView(webEntranceUrl);
    }

    /**
     * True when there is no dialog or it is no longer on screen.
     */
    private boolean isDisappear() {
        return getDialog() == null || !getDialog().isShowing();
    }

    /**
     * 关闭支付弹窗
     */
    private void dismissIfShowing() {
        if (isDisappear()) {
            return;
        }

        try {
            // Dismissing with state loss allowed avoids the exception thrown after
            // onSaveInstanceState, for example when the delayed dismiss fires in the background.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            TapPaymentLogger.e(e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Always returns true, whether the app started or not, so the WebView never loads the scheme
     * URL. Only ActivityNotFoundException with a live activity shows a toast, and only for the two
     * known schemes; other exceptions are swallowed.
     */
    private boolean startSchemeIntent(Uri uri) {
        TapPaymentLogger.d("startSchemeIntent:" + uri.toString());
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            if (e instanceof ActivityNotFoundException) {
                final Activity activity = getActivity();
                if (!ActivityUtils.isActivityAlive(activity)) {
                    return true;
                }

                if (uri.getScheme().equals(SCHEMA_WX_PAY)) {
                    Toast.makeText(activity, R.string.tappayment_wechat_not_installed, Toast.LENGTH_SHORT).show();
                } else if (uri.getScheme().equals(SCHEMA_ALI_PAY)) {
                    Toast.makeText(activity, R.string.tappayment_alipay_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
        return true;
    }

    /**
     * Does nothing if the activity is gone or the URL is null or empty.
     */
    private void loadWebView(String url) {
        final Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        if (!TextUtils.isEmpty(url)) {
            containerWebView.loadUrl(url);
        }

    }

    /**
     * Matches the prefix case-insensitively by lowercasing the URL first; null or empty input
     * returns false.
     */
    public static boolean isWXH5Pay(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.toLowerCase().startsWith(WX_PAY_URL_PREFIX);
    }

    @Override
    public void onDestroy() {
        // Dropped before super.onDestroy so that page events or the delayed dismiss arriving later
        // report nothing.
        webPayCallback = null;
        super.onDestroy();
    }
}
