/*
 * Loads the browser settings off the UI thread, waits for the browser to enable keys, then
 * replaces the splash with the first screen. The choice of screen sits in a finally block, so it
 * is made even when loading or waiting throws. An indexFlag of '1' leads to the disclaimer form.
 * Otherwise the first byte of the "ssupdata" record store picks the screen: 0 gives the update
 * prompt, 1 gives the browser with the "自动获取热点" message, and any other value gives the plain
 * browser.
 */
package com.jalrenex;

import javax.microedition.rms.RecordStore;

import unnamed.BrowserScreen;
import unnamed.DisclaimerForm;
import unnamed.UpdatePromptForm;

/**
 * Runs on the thread started by SplashCanvas.startLoading and picks the first screen after loading.
 */
final class LoadTask implements Runnable {
    private final BrowserScreen mainCanvas;
    private final SplashCanvas splash;

    LoadTask(SplashCanvas splashCanvas, BrowserScreen mainCanvas) {
        this.splash = splashCanvas;
        this.mainCanvas = mainCanvas;
    }

    public final void run() {
        try {
            //加载设置
            mainCanvas.loadSettings();
            // Polls every 200 ms and blocks until BrowserScreen.keysEnabled is set true.
            while (!BrowserScreen.keysEnabled) {
                // Another thread must set keysEnabled, because this loop has no timeout; an
                // interrupt ends the wait through the swallowed exception.
                Thread.sleep(200);
            }
            BrowserScreen.autoRepeat = splash.hasRepeatEvents();
        } catch (Exception e) {
        } finally {
            // The splash image is dropped before any other screen becomes current, since the
            // splash is not shown again.
            SplashCanvas.clearImage(splash, null);
            if (mainCanvas.indexFlag == '1') {
                //显示声明
                SSC.display.setCurrent(new DisclaimerForm());
            } else {
                RecordStore updataRs = null;
                try {
                    //读取更新设置
                    updataRs = RecordStore.openRecordStore("ssupdata", true);
                    // A new store gets a single 0 byte, so the first launch shows the update
                    // prompt; the first record added to an RMS store has id 1, which getRecord(1)
                    // relies on.
                    if (updataRs.getNumRecords() <= 0) {
                        byte[] ss = new byte[1];
                        ss[0] = 0;
                        updataRs.addRecord(ss, 0, ss.length);
                    }
                    byte[] tmp = updataRs.getRecord(1);
                    if (tmp[0] == 0) {
                        //显示是否升级
                        SSC.display.setCurrent(new UpdatePromptForm());
                    } else if (tmp[0] == 1) {
                        //在显示画布显示"自动获取热点"
                        SSC.display.setCurrent(mainCanvas);
                        // The current tab is refreshed only when this is not the browser's first
                        // run.
                        if (!mainCanvas.firstRun) {
                            SSC.hb.currentTab.refresh();
                        }
                        BrowserScreen.lastCount = -1;
                        BrowserScreen.showMessage(6000, "自动获取热点");
                    } else {
                        //显示画布
                        SSC.display.setCurrent(mainCanvas);
                    }
                } catch (Exception e) {
                    // the update setting could not be read: the canvas is shown as for any other value
                    SSC.display.setCurrent(mainCanvas);
                } finally {
                    // Closing errors are ignored, including when the store never opened.
                    try {
                        updataRs.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
