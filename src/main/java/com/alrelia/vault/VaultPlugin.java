/*
 * Exposes Tauri commands that keep a fixed set of string entries in a private preferences file.
 * Each entry is encrypted with an AES-GCM key held in the Android keystore and is bound to its
 * entry name as associated data. The commands also report a hashed device identifier and save or
 * delete one PNG image in the shared pictures collection. write stores the IV followed by the
 * ciphertext, and read splits that same layout, with either one creating the key on first use.
 * saveQr records the inserted image URI in preferences so that deleteQr or the next saveQr can
 * remove it. Every command is synchronized on the plugin, so one instance never runs two commands,
 * or two key creations, at once.
 */
package com.alrelia.vault;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

import unnamed.ByteArrays;
import unnamed.Capacity;
import unnamed.Charsets;
import unnamed.Checks;
import unnamed.Closeables;
import unnamed.Lazy;
import unnamed.PrefsInit;
import unnamed.StringUtils;
import unnamed.SynchronizedLazyImpl;

@TauriPlugin
public final class VaultPlugin extends Plugin {
    private final Activity activity;
    /**
     * Keystore alias of the AES key; changing it makes every stored entry undecryptable, because
     * key() would then generate a fresh key.
     */
    private final String alias;
    /**
     * Only these entry names pass the checks in read and write; any other name ends in that
     * command's error message.
     */
    private final Set<String> allowed;
    private final Lazy prefsDelegate;
    /**
     * Preference entry holding the URI of the last saved image; because it is not in allowed, read
     * and write cannot reach it.
     */
    private final String qrKey;

    public VaultPlugin(final Activity activity) {
        super(activity);
        this.activity = activity;
        this.alias = "alrelia.local-session.v1";
        String[] keys = new String[]{"netdisk.session", "platform.refresh", "device.id", "netdisk.journal"};
        LinkedHashSet<String> set = new LinkedHashSet<>(Capacity.forSize(keys.length));
        for (int i = 0; i < keys.length; i++) {
            set.add(keys[i]);
        }
        this.allowed = set;
        // Preferences are opened lazily through openPrefs
        this.prefsDelegate = new SynchronizedLazyImpl(new PrefsInit(2, this));
        this.qrKey = "qr.uri";
    }

    /**
     * Returns the vault preferences by calling the initializer directly, not through the lazy
     * holder.
     */
    public static SharedPreferences loadPrefs(VaultPlugin plugin) {
        return openPrefs(plugin);
    }

    /**
     * Returns a random UUID kept in a separate preferences file, creating and committing it on
     * first use. An empty saved value counts as missing and is replaced, so once a commit
     * succeeds, later calls return the same id.
     */
    private final String fallbackId() {
        SharedPreferences prefs = this.activity.getSharedPreferences("alrelia.device", Context.MODE_PRIVATE);
        String saved = prefs.getString("fallback", null);
        if (saved != null) {
            if (saved.length() <= 0) {
                saved = null;
            }

            if (saved != null) {
                return saved;
            }
        }

        String created = UUID.randomUUID().toString();
        // commit writes synchronously and returns false when the write fails.
        boolean stored = prefs.edit().putString("fallback", created).commit();
        if (!stored) {
            Checks.check("Check failed.");
        }

        return created;
    }

    private final SharedPreferences getPrefs() {
        return (SharedPreferences)this.prefsDelegate.getValue();
    }

    /**
     * Hex-encodes the SHA-256 of the id behind a fixed prefix, so the raw device id is not
     * returned. Each of the 32 digest bytes becomes two lowercase digits, giving 64 characters;
     * for example, the byte -1 formats as ff.
     */
    private final String hashed(String id) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] input = ("atom-phone:" + id).getBytes(Charsets.UTF_8);
        byte[] bytes = digest.digest(input);
        StringBuilder builder = new StringBuilder();
        builder.append("");
        int i = 0;

        for (byte b : bytes) {
            ++i;
            if (i > 1) {
                builder.append("");
            }

            builder.append(String.format("%02x", b));
        }

        builder.append("");
        return builder.toString();
    }

    /**
     * Loads the AndroidKeyStore and returns the secret key under alias, or generates a new AES key
     * there restricted to GCM without padding. Because randomized encryption is required, the
     * keystore supplies the IV when encrypting, which is why write reads it back with getIV
     * instead of passing one.
     */
    private final SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key stored = store.getKey(this.alias, null);
        SecretKey existing = stored instanceof SecretKey ? (SecretKey)stored : null;
        if (existing != null) {
            return existing;
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            KeyGenParameterSpec spec = (new KeyGenParameterSpec.Builder(this.alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setRandomizedEncryptionRequired(true).build();
            generator.init(spec);
            return generator.generateKey();
        }
    }

    /**
     * MODE_PRIVATE keeps the vault file private to the app.
     */
    private static final SharedPreferences openPrefs(VaultPlugin plugin) {
        Activity activity = plugin.activity;
        return activity.getSharedPreferences("alrelia-vault", Context.MODE_PRIVATE);
    }

    /**
     * Deletes the image recorded under qrKey, if any, and then clears the entry. Delete errors are
     * swallowed, so a URI whose image is already gone is still forgotten.
     */
    private final void removeSavedQr() {
        String saved = getPrefs().getString(this.qrKey, null);
        if (saved != null) {
            try {
                this.activity.getContentResolver().delete(Uri.parse(saved), null, null);
            } catch (Exception e) {
            }
        }

        getPrefs().edit().remove(this.qrKey).commit();
    }

    @Command
    public final synchronized void deleteQr(Invoke invoke) {
        this.removeSavedQr();
        invoke.resolve();
    }

    /**
     * The returned id is the hash of the Android ID, or of the fallback UUID when that setting
     * cannot be read or is empty.
     */
    @Command
    public final synchronized void deviceInfo(Invoke invoke) {
        String androidId = null;

        try {
            // A failure here leaves androidId null, which routes to fallbackId below.
            androidId = Settings.Secure.getString(this.activity.getContentResolver(), "android_id");
        } catch (Exception e) {
        }

        try {
            String model = Build.MODEL;
            String trimmedModel = StringUtils.trim(model == null ? "" : model).toString();
            String manufacturer = Build.MANUFACTURER;
            String trimmedManufacturer = StringUtils.trim(manufacturer == null ? "" : manufacturer).toString();
            String brand = trimmedModel;
            // Prefix the manufacturer unless the model already starts with it
            if (trimmedManufacturer.length() != 0) {
                // The comparison ignores case: model "X1" with manufacturer "Maker" becomes "Maker
                // X1", while model "maker X1" stays as it is.
                if (!trimmedModel.regionMatches(true, 0, trimmedManufacturer, 0, trimmedManufacturer.length())) {
                    brand = trimmedManufacturer + " " + trimmedModel;
                }
            }

            JSObject payload = new JSObject();
            String id;
            if (androidId == null || androidId.length() == 0) {
                id = this.fallbackId();
            } else {
                id = androidId;
            }

            payload.put("id", this.hashed(id));
            // Trimmed again because an empty model leaves a trailing space, so "Maker " becomes
            // "Maker".
            payload.put("name", StringUtils.trim(brand).toString());
            payload.put("os", "Android " + Build.VERSION.RELEASE);
            invoke.resolve(payload);
        } catch (Exception e) {
            // Any failure, including hashing or storing the fallback id, reports this one fixed
            // message.
            invoke.reject("设备信息读取失败", null);
        }
    }

    /**
     * Decrypts one allowed entry written by write; an entry that was never written yields a null
     * value rather than an error.
     */
    @Command
    public final synchronized void read(Invoke invoke) {
        try {
            VaultArgs args = invoke.argMapper.map(VaultArgs.class, invoke.args);
            if (!this.allowed.contains(args.getKey())) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            String encoded = this.getPrefs().getString(args.getKey(), null);
            JSObject payload = new JSObject();
            if (encoded == null) {
                payload.put("value", JSONObject.NULL);
                invoke.resolve(payload);
                return;
            }

            // Stored as a 12-byte IV followed by ciphertext and a 16-byte tag
            byte[] raw = Base64.decode(encoded, Base64.NO_WRAP);
            // The 28 is the 12-byte IV plus the 16-byte tag, what an empty value takes; anything
            // shorter is rejected before decrypting.
            if (raw.length < 28) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the 16 bytes at the end.
            cipher.init(Cipher.DECRYPT_MODE, this.key(), new GCMParameterSpec(128, ByteArrays.copyRange(0, raw, 12)));
            Charset charset = Charsets.UTF_8;
            byte[] aad = args.getKey().getBytes(charset);
            // The entry name must be fed as associated data exactly as in write, so a value copied
            // under a different name fails tag verification.
            cipher.updateAAD(aad);
            byte[] plainBytes = cipher.doFinal(ByteArrays.copyRange(12, raw, raw.length));
            String value = new String(plainBytes, charset);
            payload.put("value", value);
            invoke.resolve(payload);
        } catch (Exception e) {
            // A lost keystore key, tampered data or bad base64 all end with this same fixed
            // message.
            invoke.reject("安全存储无法解密，请清除应用数据后重新登录", null);
        }
    }

    /**
     * Removes any previously saved image, validates a PNG data URL, writes the image into
     * Pictures/Alrelia through MediaStore and records its URI. The old image is removed even when
     * the new request then fails validation.
     */
    @Command
    public final synchronized void saveQr(Invoke invoke) {
        Uri uri = null;

        try {
            QrArgs args = invoke.argMapper.map(QrArgs.class, invoke.args);
            this.removeSavedQr();
            // Data URLs of 2,000,000 characters or more are refused.
            if (!StringUtils.startsWith(args.getDataUrl(), "data:image/png;base64,") || args.getDataUrl().length() >= 2000000) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            String body = args.getDataUrl();
            // Keep only the part after the data URL header
            int comma = StringUtils.indexOf(',', 6, body);
            String data;
            if (comma != -1) {
                data = body.substring(comma + 1, body.length());
            } else {
                data = body;
            }

            byte[] png = Base64.decode(data, Base64.DEFAULT);
            // Must start with the PNG signature
            if (png.length <= 8 || !Arrays.equals(ByteArrays.copyRange(0, png, 8), new byte[]{-119, 80, 78, 71, 13, 10, 26, 10})) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            ContentValues values = new ContentValues();
            values.put("_display_name", "alrelia-115-login-" + System.currentTimeMillis() + ".png");
            values.put("mime_type", "image/png");
            values.put("relative_path", "Pictures/Alrelia");
            // The pending flag hides the row from other apps until it is reset to 0 after the
            // bytes are written.
            values.put("is_pending", 1);
            ContentResolver resolver = this.activity.getContentResolver();
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IllegalStateException("insert failed");
            }

            OutputStream stream = resolver.openOutputStream(uri);
            if (stream == null) {
                throw new IllegalStateException("open failed");
            }

            // The write error, if any, is passed along when the stream is closed.
            Throwable failure = null;

            try {
                stream.write(png);
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                Closeables.closeFinally(stream, failure);
            }

            values = new ContentValues();
            values.put("is_pending", 0);
            resolver.update(uri, values, null, null);
            // The URI is recorded so that removeSavedQr can delete this image later.
            boolean stored = this.getPrefs().edit().putString(this.qrKey, uri.toString()).commit();
            if (!stored) {
                throw new IllegalStateException("Check failed.");
            }

            invoke.resolve();
        } catch (Exception e) {
            // A row inserted before the failure is deleted, so no partial or pending image
            // remains.
            if (uri != null) {
                this.activity.getContentResolver().delete(uri, null, null);
            }

            invoke.reject("二维码保存失败，请检查相册空间", null);
        }
    }

    /**
     * Encrypts a value under an allowed entry name, or removes the entry when the value is null.
     */
    @Command
    public final synchronized void write(Invoke invoke) {
        try {
            VaultArgs args = invoke.argMapper.map(VaultArgs.class, invoke.args);
            if (!this.allowed.contains(args.getKey())) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            String value = args.getValue();
            if (value == null) {
                boolean removed = this.getPrefs().edit().remove(args.getKey()).commit();
                if (!removed) {
                    throw new IllegalStateException("Check failed.");
                }

                invoke.resolve();
                return;
            }

            // Values longer than 1,048,576 characters are refused.
            if (value.length() > 1024 * 1024) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is given, so the provider picks a fresh random one on each call.
            cipher.init(Cipher.ENCRYPT_MODE, this.key());
            Charset charset = Charsets.UTF_8;
            byte[] aad = args.getKey().getBytes(charset);
            cipher.updateAAD(aad);
            // The IV must be stored, because read needs it to decrypt.
            byte[] iv = cipher.getIV();
            byte[] plainBytes = cipher.doFinal(value.getBytes(charset));
            // Stored as the IV followed by the ciphertext
            byte[] output = Arrays.copyOf(iv, iv.length + plainBytes.length);
            System.arraycopy(plainBytes, 0, output, iv.length, plainBytes.length);
            // NO_WRAP matches the decode flag in read.
            String encoded = Base64.encodeToString(output, Base64.NO_WRAP);
            boolean stored = this.getPrefs().edit().putString(args.getKey(), encoded).commit();
            if (!stored) {
                throw new IllegalStateException("Check failed.");
            }

            invoke.resolve();
        } catch (Exception e) {
            // Both encryption errors and a failed commit end with this fixed message.
            invoke.reject("安全存储写入失败", null);
        }
    }
}
