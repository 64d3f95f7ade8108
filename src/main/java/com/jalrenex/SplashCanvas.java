/*
 * Shows a full-screen splash that reports the screen size to SSC.updateScreen, loads an image
 * resource and paints it on black. It also starts LoadTask on a new thread, and that task later
 * calls clearImage when it switches screens.
 */
package com.jalrenex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BrowserScreen;

/**
 * 启动页,读取启动页图片绘制,并在子线程中加载数据
 */
public final class SplashCanvas extends Canvas {
    private Image image;
    private int imageWidth = 0;
    private int imageHeight = 0;

    public SplashCanvas(String iconName) {
        //全屏至顶部显示
        setFullScreenMode(true);
        SSC.updateScreen(getWidth(), getHeight());
        repaint();
        // If the image cannot be loaded, image stays null and paint draws only the black
        // background.
        try {
            //获取启动页图片
            image = Image.createImage(iconName);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        } catch (Exception e) {
        }
        repaint();
    }

    /**
     * 启动子线程
     */
    public final void startLoading(BrowserScreen mainCanvas) {
        (new Thread(new LoadTask(this, mainCanvas))).start();
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SSC.width, SSC.height);
        g.setColor(0xcccccc);
        if (image != null) {
            // Anchor 0 means top-left, and >> binds looser than -, so the image is centred. A
            // 200x100 image on a 240x320 screen lands at (20,110).
            if (SSC.width >= imageWidth && SSC.height >= imageHeight) {
                //居中显示
                g.drawImage(image, SSC.width - imageWidth >> 1, SSC.height - imageHeight >> 1, 0);
            } else {
                // An image larger than the screen is anchored at the bottom-right corner, so its
                // lower-right part is what shows.
                g.drawImage(image, SSC.width, SSC.height, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    protected final void sizeChanged(int w, int h) {
        SSC.updateScreen(w, h);
    }

    /**
     * 释放启动页图片
     */
    static Image clearImage(SplashCanvas splash, Image image) {
        // Only the splash's image field is cleared, and the return value is always null.
        splash.image = null;
        return null;
    }
}
