package com.jalrenex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BrowserScreen;

/**
 * 系统入口
 */
public class SSC extends MIDlet {
    private SplashCanvas splash;
    /**
     * startApp can be called again after pauseApp, and this flag keeps the setup from running a
     * second time.
     */
    private boolean firstStart = true;
    public static String version;
    /** host:port of the operator's WAP gateway, from the JAD property WAP-Gateway */
    public static String gateway;
    public static int width;
    public static int height;
    public static int height_move;

    public static Display display;
    public static SSC midlet;
    public static BrowserScreen hb;

    public SSC() {
    }

    public void startApp() {
        if (midlet == null) {
            midlet = this;
        }
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (firstStart) {
            firstStart = false;
            version = getAppProperty("MIDlet-Version");
            gateway = getAppProperty("WAP-Gateway");
            if (gateway == null) {
                gateway = "10.0.0.172:80";
            }
            splash = new SplashCanvas("/1.png");
            // The splash is made current before BrowserScreen is built, so it shows while the rest
            // loads on a background thread.
            display.setCurrent(splash);
            //获取显示画布
            hb = new BrowserScreen();
            //在子线程中加载画布
            splash.startLoading(hb);
        }
    }

    public void destroyApp(boolean flag) {
        hb.closeAll();
    }

    public void pauseApp() {
    }

    public void exitMIDlet() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {

        }
    }

    public void openUrl(String ad) {
        try {
            // platformRequest hands the URL to the device, and any failure is ignored.
            platformRequest(ad);
        } catch (Exception e) {
        }
    }

    /**
     * 切换回显示画布
     */
    public void returnHtmlBrowser() {
        if (hb != null) {
            hb.setFullScreenMode(true);
            hb.repaint();
        }
        display.setCurrent(hb);
    }

    /**
     * 设置屏幕宽高度
     */
    public static void updateScreen(int w, int h) {
        width = w;
        // A portrait screen at least 176 wide but under 208 tall is treated as 208 tall, so
        // 176x180 gives a height of 208.
        if (width <= h && width >= 176 && h < 208) {
            h = 208;
        }
        // The height only ever grows. Reports of 220 and then 200 leave it at 220.
        if (h > height) {
            height = h;
        }
    }
}
