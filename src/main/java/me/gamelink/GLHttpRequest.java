/*
 * Builds HTTP requests and runs them on a shared background thread pool, then reports each outcome
 * to a callback. A Builder collects the URL, the method, form parameters, headers, caller data,
 * and optional upload or download file paths. build() copies the Builder's maps into a new
 * request, and submit() wraps the work in a FutureTask. On a worker thread the task opens the
 * connection and writes a body taken from the upload file or from the parameters. It then requires
 * status 200 and either saves the body to the download file or reads it into a string, and done()
 * hands the GLHttpResponse or the failure to the callback.
 */
package me.gamelink;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class GLHttpRequest {

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";

    /**
     * One cached pool serves every request in the process: idle threads are reused and new ones
     * are created when all are busy, so separate submits run concurrently instead of waiting for
     * one another.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Forwards each hostname check to the platform's current default verifier at the moment of the
     * check, so installing it keeps the default hostname matching.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    private String mUrl;
    private String mMethod;
    private Map<String, Object> mParams;
    private Map<String, String> mHeaders;
    /**
     * Never sent over the network; it travels with the request so callbacks can read caller data
     * back through getUserInfo().
     */
    private Map<String, Object> mUserInfo;
    private String mUploadFile;
    private String mDownloadFile;
    /**
     * Set only by Builder.allowInvalidCertificates(); for https URLs it makes submit install its
     * own TLS socket factory and hostname verifier on the connection.
     */
    private boolean mAllowInvalidCertificates;
    /**
     * Assigned on the worker thread inside submit's task; it holds the connection opened by the
     * most recent submit.
     */
    private HttpURLConnection mConnection;
    /**
     * Replaced on every submit, so after several submits only the last task is reachable from this
     * field.
     */
    private FutureTask<GLHttpResponse> mFutureTask;

    /**
     * Both values are in milliseconds. Every request uses DEFAULT_TIMEOUT (30 000) for connecting,
     * and non-download requests also use it for reads. Downloads read with DOWNLOAD_TIMEOUT (60
     * 000).
     */
    private static final int DEFAULT_TIMEOUT = 30 * 1000;
    private static final int DOWNLOAD_TIMEOUT = 60 * 1000;

    /**
     * The three maps are copied, so adding to the Builder after build() does not change this
     * request; the map values themselves are shared with the Builder.
     */
    private GLHttpRequest(Builder builder) {

        this.mUrl = builder.mUrl;
        this.mMethod = builder.mMethod;
        this.mUploadFile = builder.mUploadFile;
        this.mDownloadFile = builder.mDownloadFile;
        this.mAllowInvalidCertificates = builder.mAllowInvalidCertificates;
        this.mUserInfo = new HashMap<String, Object>(builder.mUserInfo);
        this.mParams = new HashMap<String, Object>(builder.mParams);
        this.mHeaders = new HashMap<String, String>(builder.mHeaders);
    }

    /**
     * Returns at once; the work runs later on the pool. Each call creates a new task and opens a
     * new connection, so submitting the same request twice sends it twice. A null callback means
     * the outcome is dropped.
     */
    public void submit(final Callback callback) {
        mFutureTask = new FutureTask<GLHttpResponse>(new Callable<GLHttpResponse>() {
            @Override
            public GLHttpResponse call() throws Exception {
                URL url = new URL(mUrl);
                // A non-empty download path changes the whole flow: the read timeout is longer and
                // the body is written to the file instead of into the response string.
                boolean isDownload = !TextUtils.isEmpty(mDownloadFile);
                mConnection = (HttpURLConnection) url.openConnection();

                // The custom TLS context is used only for https URLs with the flag set. Its trust
                // manager forwards each certificate check to the platform default.
                if (url.getProtocol().equalsIgnoreCase("https") && mAllowInvalidCertificates) {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, new TrustManager[]{new DefaultTrustManager()}, null);
                    ((HttpsURLConnection) mConnection).setSSLSocketFactory(sc.getSocketFactory());
                    ((HttpsURLConnection) mConnection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                }

                mConnection.setRequestMethod(mMethod);
                mConnection.setConnectTimeout(DEFAULT_TIMEOUT);
                if (isDownload) {
                    mConnection.setReadTimeout(DOWNLOAD_TIMEOUT);
                } else {
                    mConnection.setReadTimeout(DEFAULT_TIMEOUT);
                }
                mConnection.setDoInput(true);
                // Only non-GET methods send a body, so parameters and upload files are ignored for
                // GET. POST and PUT get their body from constructRequestBody.
                mConnection.setDoOutput(!GET.equals(mMethod));
                mConnection.setUseCaches(false);
                // Headers and all settings above must be applied before connect(), because
                // HttpURLConnection rejects request properties once connected. addRequestProperty
                // appends to any existing value for the same name.
                for (String key : mHeaders.keySet()) {
                    mConnection.addRequestProperty(key, mHeaders.get(key));
                }
                mConnection.connect();
                // The body is written after connect(). When there are no params and no upload
                // file, the body is empty and nothing is written, but the output stream is still
                // opened.
                if (mConnection.getDoOutput()) {
                    OutputStream os = mConnection.getOutputStream();
                    byte[] body = constructRequestBody();
                    if (body != null && body.length > 0) {
                        os.write(body, 0, body.length);
                    }
                }
                // getResponseCode() completes the exchange. Any status other than 200, including
                // other 2xx codes such as 201 or 204, becomes an exception. The FutureTask stores
                // it and done() reports it through onFailure.
                int responseCode = mConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // The unread answer is dropped and its socket closed.
                    mConnection.disconnect();
                    throw new RuntimeException("http failed. " + responseCode);
                }
                // For downloads, result stays null, so the response carries only the status code.
                InputStream is = mConnection.getInputStream();
                String result = null;
                if (isDownload) {
                    saveInputStreamToFile(is);
                } else {
                    result = getStringFromInputStream(is);
                }
                return new GLHttpResponse(responseCode, result);
            }
        }) {
            // done() runs on the thread that completed the task, normally the pool worker, so both
            // callback methods run off the thread that called submit.
            @Override
            protected void done() {
                super.done();
                if (callback == null) {
                    return;
                }

                try {
                    // get() does not block because the task has already finished. It returns the
                    // response, or rethrows the stored failure as an ExecutionException whose
                    // cause is the exception thrown in call().
                    GLHttpResponse response = get();
                    callback.onSuccess(GLHttpRequest.this, response);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    callback.onFailure(GLHttpRequest.this, e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    callback.onFailure(GLHttpRequest.this, e);
                }
            }
        };

        // The FutureTask itself is submitted so that its done() hook fires; the Future returned by
        // the pool is not kept.
        executor.submit(mFutureTask);
    }

    public String getUrl() {

        return mUrl;
    }

    /**
     * Returns the request's own map, so entries the caller changes here are used by a later
     * submit.
     */
    public Map<String, Object> getParams() {

        return mParams;
    }

    public Map<String, String> getHeaders() {

        return mHeaders;
    }

    public Map<String, Object> getUserInfo() {

        return mUserInfo;
    }

    public String getDownloadFile() {

        return mDownloadFile;
    }

    public String getUploadFile() {

        return mUploadFile;
    }

    /**
     * Reads with the platform default charset and joins the lines without their line breaks; for
     * example, a body "a\nb\n" becomes "ab". An empty body gives an empty string, not null.
     */
    private static String getStringFromInputStream(InputStream is) throws Exception {
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;

        try {
            isr = new InputStreamReader(is);
            bufferedReader = new BufferedReader(isr);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }

            return builder.toString();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ignore) {
                }
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Creates or overwrites mDownloadFile and copies the stream into it in 4096-byte chunks. Both
     * the file and the input stream are closed whether the copy succeeds or throws.
     */
    private void saveInputStreamToFile(InputStream is) throws Exception {
        if (TextUtils.isEmpty(mDownloadFile)) {
            throw new FileNotFoundException("empty file path");
        }

        OutputStream out = null;
        try {
            out = new FileOutputStream(mDownloadFile);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An upload path takes priority: when it is set, the parameters are not sent at all.
     */
    private byte[] constructRequestBody() throws Exception {
        if (TextUtils.isEmpty(mUploadFile)) {
            return requestBodyFromParams();
        } else {
            return requestBodyFromFile();
        }
    }

    /**
     * Each entry becomes key=value using string concatenation, so a null value becomes the text
     * "null". Entries are joined with '&' in HashMap iteration order and encoded as UTF-8. For
     * example, {a=1, b=x} gives "a=1&b=x" or "b=x&a=1". An empty map gives a zero-length array,
     * which call() does not write.
     */
    private byte[] requestBodyFromParams() throws Exception {
        StringBuilder params = new StringBuilder();
        for (String key : mParams.keySet()) {
            params.append(key + "=" + mParams.get(key));
            params.append("&");
        }

        // Drops the trailing '&' left by the loop; skipped when there were no parameters.
        if (params.length() > 0) {
            params.deleteCharAt(params.length() - 1);
        }

        return params.toString().getBytes("utf-8");
    }

    /**
     * Loads the whole upload file into one array sized from File.length() through an int cast, so
     * the file must fit in memory.
     */
    private byte[] requestBodyFromFile() throws Exception {
        File file = new File(mUploadFile);
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        byte[] bytes;

        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            bytes = new byte[(int) file.length()];
            int len = bytes.length;
            int offset = 0;
            // A single read() may return fewer bytes than requested, so reading repeats until the
            // array is full.
            while (offset < len) {
                offset += bis.read(bytes, offset, len - offset);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * get, post and put each set both the URL and the method, so the last one called wins. The add
     * methods merge into maps, and a later value replaces an earlier one for the same key. One
     * Builder can build several requests, and each gets its own copies of the maps.
     */
    public static class Builder {
        private String mUrl;
        private String mMethod;
        private Map<String, Object> mParams;
        private Map<String, String> mHeaders;
        private Map<String, Object> mUserInfo;
        private String mUploadFile;
        private String mDownloadFile;
        private boolean mAllowInvalidCertificates;

        public Builder() {

            this.mUserInfo = new HashMap<String, Object>();
            this.mParams = new HashMap<String, Object>();
            this.mHeaders = new HashMap<String, String>();
        }

        public Builder get(String url) {

            this.mUrl = url;
            this.mMethod = GET;
            return this;
        }

        public Builder post(String url) {

            this.mUrl = url;
            this.mMethod = POST;
            return this;
        }

        public Builder put(String url) {

            this.mUrl = url;
            this.mMethod = PUT;
            return this;
        }

        public Builder addParam(String key, Object value) {

            mParams.put(key, value);
            return this;
        }

        public Builder addParams(Map<String, Object> params) {

            mParams.putAll(params);
            return this;
        }

        public Builder addHeader(String key, String value) {

            mHeaders.put(key, value);
            return this;
        }

        public Builder addHeaders(Map<String, String> headers) {

            mHeaders.putAll(headers);
            return this;
        }

        public Builder addUserInfo(String key, Object value) {

            mUserInfo.put(key, value);
            return this;
        }

        public Builder addUserInfos(Map<String, Object> userInfos) {

            mUserInfo.putAll(userInfos);
            return this;
        }

        public Builder upload(String localFile) {

            this.mUploadFile = localFile;
            return this;
        }

        public Builder download(String saveFile) {

            this.mDownloadFile = saveFile;
            return this;
        }

        /**
         * Only sets the flag; submit decides what it changes, and only for https URLs.
         */
        public Builder allowInvalidCertificates() {

            this.mAllowInvalidCertificates = true;
            return this;
        }

        public GLHttpRequest build() {

            return new GLHttpRequest(this);
        }
    }

    /**
     * For a completed submit, onSuccess receives the status-200 response. onFailure receives an
     * InterruptedException or an ExecutionException wrapping the error. The submitted request is
     * passed back so its getUserInfo() can identify the call.
     */
    public interface Callback {
        public void onSuccess(GLHttpRequest request, GLHttpResponse response);

        public void onFailure(GLHttpRequest request, Throwable e);
    }

    /**
     * Forwards every check to the first X509TrustManager of the platform's default factory,
     * initialised with the default key store. Construction fails with KeyStoreException if the
     * factory has no X509TrustManager.
     */
    private static class DefaultTrustManager implements X509TrustManager {
        private final X509TrustManager mDefault;

        DefaultTrustManager() throws GeneralSecurityException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
            if (found == null) {
                throw new KeyStoreException("no X509TrustManager available");
            }
            mDefault = found;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mDefault.getAcceptedIssuers();
        }

        @Override
        public void checkServerTrusted(
                X509Certificate[] certs,
                String authType) throws CertificateException {
            mDefault.checkServerTrusted(certs, authType);
        }

        @Override
        public void checkClientTrusted(
                X509Certificate[] certs,
                String authType) throws CertificateException {
            mDefault.checkClientTrusted(certs, authType);
        }
    }
}
