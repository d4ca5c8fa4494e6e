/*
 * Exercises the updater plugin through the host: the info answer, install behind the
 * unknown-sources permission, package installer statuses fed as "installer N" lines, and the
 * confirmation waiting for a resumed activity. It also covers refusal of archives that do not fit
 * and re-registration of the status receiver after destroy. A call left unanswered stays waiting
 * until a later install or status ends it.
 */
package com.alrelia.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdaterPluginTest {
    /**
     * Every test that installs uses this archive with version code 42. CONFIRM ends just before
     * the session id, which the tests supply as "1}".
     */
    private static final String INSTALL = "updater install {\"path\":\"target/update-42.apk\",\"versionCode\":42}";
    private static final String CONFIRM =
            "started android.content.pm.action.CONFIRM_INSTALL null null {\"android.content.pm.extra.SESSION_ID\":";

    private final Host host = new Host();

    @Test
    public void infoGivesVersionCacheDirAndFreeBytes() {
        String info = host.run("updater info").get(0);
        // The answer's JSON writes each slash as \/, so the expected cache path is escaped the
        // same way.
        String cache = host.device.activity.getCacheDir().getAbsolutePath().replace("/", "\\/");
        assertTrue(info, info.startsWith("resolve {\"version_name\":\"1.4.1\",\"version_code\":41,\"cache_dir\":\""
                + cache + "\",\"free_bytes\":"));
        // The regex keeps only the digits of free_bytes.
        long free = Long.parseLong(info.replaceAll(".*\"free_bytes\":(\\d+)}", "$1"));
        assertTrue(free > 0);
    }

    @Test
    public void installNeedsPermissionThenOpensTheConfirmation() {
        // Before "allow-installs" the call resolves needs_permission and nothing is started.
        // Afterwards, status -1 (pending user action) opens the confirmation for session 1. Status
        // 3 then answers aborted to the call still waiting.
        assertEquals(List.of("resolve {\"status\":\"needs_permission\"}"), host.run(INSTALL));
        assertEquals(List.of(CONFIRM + "1}"), host.run("allow-installs", INSTALL, "installer -1", "started"));
        assertEquals(List.of("resolve {\"status\":\"aborted\"}"), host.run("installer 3"));
    }

    @Test
    public void confirmationWaitsUntilTheActivityIsInFront() {
        // Trace: the -1 status arrives while paused, so nothing is started. The first resume opens
        // the confirmation. A later pause and resume do not open it again.
        assertEquals(List.of("started nothing", CONFIRM + "1}", "started nothing"),
                host.run("allow-installs", INSTALL, "lifecycle pause", "installer -1", "started",
                        "lifecycle resume", "started", "lifecycle pause", "lifecycle resume", "started"));
    }

    @Test
    public void statusesEndTheWaitingCall() {
        host.run("allow-installs");
        // Status 1 rejects with its message, and status 4 without a message rejects with the
        // number. Status 0 answers nothing, so that install stays waiting until the next install
        // aborts it.
        assertEquals(List.of("reject 安装失败：disk full"), host.run(INSTALL, "installer 1 disk full"));
        assertEquals(List.of("reject 安装失败：4"), host.run(INSTALL, "installer 4"));
        // Success replaces the app, so nothing is answered.
        assertEquals(List.of(), host.run(INSTALL, "installer 0"));
        // A second install answers the first one waiting.
        assertEquals(List.of("resolve {\"status\":\"aborted\"}", "resolve {\"status\":\"aborted\"}"),
                host.run(INSTALL, "installer 3"));
    }

    @Test
    public void archivesThatDoNotFitAreRefused() throws Exception {
        String refused = "reject 安装包校验失败，请重新下载";
        // Refused in turn are a different archive, version code 43 for the 42 archive, and a path
        // with no file.
        assertEquals(List.of(refused, refused, refused),
                host.run("updater install {\"path\":\"target/other-42.apk\",\"versionCode\":42}",
                        "updater install {\"path\":\"target/update-42.apk\",\"versionCode\":43}",
                        "updater install {\"path\":\"target/missing.apk\",\"versionCode\":42}"));
        String pkg = host.device.activity.getPackageName();
        // Once the installed package reports version 42, the otherwise accepted archive with the
        // same version is refused.
        shadowOf(host.device.activity.getPackageManager()).getInternalMutablePackageInfo(pkg).setLongVersionCode(42);
        assertEquals(List.of(refused), host.run(INSTALL));
    }

    @Test
    public void destroyUnregistersAndTheNextInstallRegistersAgain() {
        // Destroy leaves the install waiting but unregisters its receiver. The next install first
        // aborts the old call, then registers again, so status 4 reaches it.
        host.run("allow-installs", INSTALL, "lifecycle destroy");
        assertEquals(0, receivers());
        assertEquals(List.of("resolve {\"status\":\"aborted\"}", "reject 安装失败：4"), host.run(INSTALL, "installer 4"));
        assertEquals(1, receivers());
    }

    /**
     * Counts the receivers registered on the application that match the installer status action.
     */
    private int receivers() {
        return shadowOf(host.device.activity.getApplication()).getReceiversForIntent(
                new android.content.Intent("com.alrelia.updater.INSTALL_STATUS")).size();
    }

    @Test
    public void openSettingsShowsThisPackagesUnknownSourcesPage() {
        // openSettings resolves at once with an empty object. The settings activity, pointed at
        // this package's package: URI, appears on the following "started" line.
        assertEquals(List.of("resolve {}", "started android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.alrelia.app null {}"),
                host.run("updater openSettings", "started"));
    }
}
