/*
 * Exercises the vault plugin through the host: encrypted reads and writes of a fixed set of key
 * names, removal by null, device info, and saving or deleting one QR image in the gallery. Stored
 * values are inspected directly in the "alrelia-vault" shared preferences. Gallery contents are
 * inspected with the host's "gallery" line, which answers a count and then one line per image.
 */
package com.alrelia.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class VaultPluginTest {
    /**
     * PNG data URL used for saves; the saved image's byte count in the gallery check is 69.
     */
    private static final String PNG = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    private final Host host = new Host();

    @Test
    public void writeThenReadGivesTheValueBack() {
        // Each key reads back its own value, so the two writes do not overwrite each other.
        assertEquals(List.of("resolve {}", "resolve {}", "resolve {\"value\":\"s1\"}", "resolve {\"value\":\"r1\"}"),
                host.run("vault write {\"key\":\"netdisk.session\",\"value\":\"s1\"}",
                        "vault write {\"key\":\"platform.refresh\",\"value\":\"r1\"}",
                        "vault read {\"key\":\"netdisk.session\"}",
                        "vault read {\"key\":\"platform.refresh\"}"));
        // Stored as the 12-byte IV, then the ciphertext with its 16-byte tag.
        String stored = prefs().getString("netdisk.session", null);
        // Trace: "s1" is 2 bytes, so the decoded stored value is 12 + 2 + 16 = 30 bytes. An empty
        // string writes and reads back as "", not as null.
        assertEquals(12 + 2 + 16, Base64.decode(stored, Base64.NO_WRAP).length);
        assertEquals(List.of("resolve {}", "resolve {\"value\":\"\"}"),
                host.run("vault write {\"key\":\"netdisk.session\",\"value\":\"\"}",
                        "vault read {\"key\":\"netdisk.session\"}"));
    }

    @Test
    public void nullRemovesAndUnknownNamesAreRefused() {
        // An unset name reads null. Writing null removes the value, so the next read is null
        // again. The name qr.uri is refused on write, and reading it rejects with the decryption
        // message.
        assertEquals(List.of("resolve {\"value\":null}", "resolve {}", "resolve {}", "resolve {\"value\":null}",
                        "reject 安全存储写入失败", "reject 安全存储无法解密，请清除应用数据后重新登录"),
                host.run("vault read {\"key\":\"device.id\"}",
                        "vault write {\"key\":\"device.id\",\"value\":\"d\"}",
                        "vault write {\"key\":\"device.id\",\"value\":null}",
                        "vault read {\"key\":\"device.id\"}",
                        "vault write {\"key\":\"qr.uri\",\"value\":\"x\"}",
                        "vault read {\"key\":\"qr.uri\"}"));
    }

    @Test
    public void aValueCopiedUnderAnotherNameFailsToDecrypt() {
        host.run("vault write {\"key\":\"netdisk.session\",\"value\":\"s1\"}");
        // Copies the ciphertext under another accepted name. The read then fails, so each stored
        // value only decrypts under the name it was written with.
        prefs().edit().putString("netdisk.journal", prefs().getString("netdisk.session", null)).commit();
        assertEquals(List.of("reject 安全存储无法解密，请清除应用数据后重新登录"),
                host.run("vault read {\"key\":\"netdisk.journal\"}"));
    }

    @Test
    public void deviceInfoHashesTheAndroidIdOrAKeptFallback() throws Exception {
        // Without an android_id, two calls give the same 64-hex id, so the fallback is kept
        // between calls.
        List<String> fallback = host.run("vault deviceInfo", "vault deviceInfo");
        assertEquals(fallback.get(0), fallback.get(1));
        assertTrue(fallback.get(0), fallback.get(0).matches(
                "resolve \\{\"id\":\"[0-9a-f]{64}\",\"name\":\"\\S.*\",\"os\":\"Android 15\"}"));

        Settings.Secure.putString(host.device.activity.getContentResolver(), "android_id", "a1b2");
        // Expected id: SHA-256 of "atom-phone:" followed by the android_id. %064x left-pads with
        // zeros so a digest with leading zero bytes still gives 64 hex digits.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("atom-phone:a1b2".getBytes(StandardCharsets.UTF_8));
        String hex = String.format("%064x", new BigInteger(1, digest));
        assertTrue(host.run("vault deviceInfo").get(0).startsWith("resolve {\"id\":\"" + hex + "\""));
    }

    @Test
    public void saveQrKeepsOneImageInPicturesAlrelia() {
        // One image, named with a numeric suffix, lands in Pictures/Alrelia with pending=0 and 69
        // bytes.
        List<String> first = host.run("vault saveQr {\"dataUrl\":\"" + PNG + "\"}", "gallery");
        assertEquals("resolve {}", first.get(0));
        assertEquals("gallery 1", first.get(1));
        assertTrue(first.get(2), first.get(2).matches("image alrelia-115-login-\\d+\\.png Pictures/Alrelia pending=0 bytes=69"));

        // A second save replaces the first, leaving still one image with a name of the same
        // length.
        List<String> second = host.run("vault saveQr {\"dataUrl\":\"" + PNG + "\"}", "gallery");
        assertEquals("gallery 1", second.get(1));
        assertEquals(first.get(2).length(), second.get(2).length());

        assertEquals(List.of("resolve {}", "gallery 0"), host.run("vault deleteQr", "gallery"));
    }

    @Test
    public void saveQrRefusesNonPngButStillRemovesTheOldImage() {
        host.run("vault saveQr {\"dataUrl\":\"" + PNG + "\"}");
        // Content declared as PNG but not starting with the PNG signature is refused, and so is a
        // JPEG data URL. The earlier image is gone either way.
        String notPng = "data:image/png;base64," + Base64.encodeToString("GIF89a-not-a-png".getBytes(), Base64.NO_WRAP);
        assertEquals(List.of("reject 二维码保存失败，请检查相册空间", "reject 二维码保存失败，请检查相册空间", "gallery 0"),
                host.run("vault saveQr {\"dataUrl\":\"" + notPng + "\"}",
                        "vault saveQr {\"dataUrl\":\"data:image/jpeg;base64,AAAA\"}", "gallery"));
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, the file the vault writes to.
        return host.device.activity.getSharedPreferences("alrelia-vault", 0);
    }
}
