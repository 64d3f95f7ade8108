/*
 * Runs forever as a periodic ticker, sleeping redrawDelay ms between rounds. While a tab is open
 * and redrawDelay is 500, each round counts down the auto-refresh tabs, hands at most one queued
 * page request to a free fetcher, and resumes pending views whose tick count has reached 0. Then,
 * at any delay, it handles held keys, calls SSC.hb.tick, and repaints while animating or showing a
 * message. Every round also counts the backlight down. Any Exception, an interrupted sleep
 * included, is swallowed and the loop starts over.
 */
package unnamed;

import com.jalrenex.SSC;

public final class UiTickThread extends Thread {

    /**
     * Holds the view being processed and is set back to null after each loop.
     */
    private BrowserCanvas currentView;
    private PageTarget nextTask;
    /**
     * Flips on each countdown visit that does not refresh.
     */
    private boolean blink = false;

    @Override
    public final void run() {
        while (true) {
            try {
                while (true) {
                    if (SSC.hb.currentTab != null) {
                        // The countdowns below only move on rounds run at this delay, each
                        // followed by a 500 ms sleep. One tab with autoRefreshCountdown 10
                        // refreshes after about 20 rounds, roughly 10 seconds.
                        if (BrowserScreen.redrawDelay == 500) {
                            if (BrowserScreen.autoRefreshTabs != null && !BrowserScreen.autoRefreshTabs.isEmpty()) {
                                for (int i = 0; i < BrowserScreen.autoRefreshTabs.size(); ++i) {
                                    currentView = (BrowserCanvas) BrowserScreen.autoRefreshTabs.elementAt(i);
                                    if (currentView.autoRefreshCountdown == 0) {
                                        currentView.autoRefreshCountdown = currentView.autoRefreshInterval;
                                        currentView.refresh();
                                    } else {
                                        // blink flips on every visit and autoRefreshCountdown drops only on
                                        // every second one. A count of N therefore lasts about 2N
                                        // visits before it reloads from autoRefreshInterval and the view
                                        // refreshes.
                                        if (blink) {
                                            --currentView.autoRefreshCountdown;
                                        }
                                        blink = !blink;
                                    }
                                }
                                currentView = null;
                            }
                            // Set true on each round at this delay; nothing in this class sets it
                            // false.
                            BrowserScreen.keysEnabled = true;
                            // 页面请求
                            final PageFetcher fetcher;
                            // The short-circuit && calls acquireSlot only when something is
                            // queued. The head request is removed only once a fetcher is in hand,
                            // so with no free fetcher it waits for a later round. At most one
                            // request starts per round.
                            if (!BrowserScreen.fetchQueue.isEmpty() && (fetcher = BrowserScreen.acquireSlot()) != null) {
                                nextTask = (PageTarget) BrowserScreen.fetchQueue.elementAt(0);
                                BrowserScreen.fetchQueue.removeElementAt(0);
                                fetcher.load(nextTask);
                            }
                            if (!BrowserScreen.pendingList.isEmpty()) {
                                for (int i = 0; i < BrowserScreen.pendingList.size(); ++i) {
                                    currentView = (BrowserCanvas) BrowserScreen.pendingList.elementAt(i);
                                    // refreshTicks counts ticks down. At 0 the view resumes once
                                    // and both markers go back to -1. Negative values are left
                                    // alone.
                                    if (currentView.refreshTicks == 0) {
                                        if (currentView.refreshItem != -1) {
                                            currentView.activateItem(currentView.refreshItem);
                                        } else {
                                            currentView.openUncached(currentView.refreshUrl);
                                        }
                                        BrowserScreen.pendingList.removeElement(currentView);
                                        // the next view has moved into this index
                                        --i;
                                        currentView.refreshItem = -1;
                                        currentView.refreshTicks = -1;
                                    } else if (currentView.refreshTicks > 0) {
                                        --currentView.refreshTicks;
                                    }
                                }
                                currentView = null;
                            }
                        }
                        // While keyHeld is set, repeatLastKey runs once per round.
                        if (BrowserScreen.keyHeld) {
                            SSC.hb.repeatLastKey();
                        }
                        SSC.hb.tick();
                        if (BrowserScreen.animating || BrowserScreen.messageVisible) {
                            SSC.hb.repaint();
                        }
                        // With autoRepeat off, a repeatCount of 1 drops to 0, and from then on
                        // every round at 0 or below calls repeatCurrentKey. Counts above 1 are
                        // left as they are here.
                        if (!BrowserScreen.autoRepeat) {
                            if (BrowserScreen.repeatCount == 1) {
                                --BrowserScreen.repeatCount;
                            } else if (BrowserScreen.repeatCount <= 0) {
                                SSC.hb.repeatCurrentKey();
                            }
                        }
                    }
                    // 背光控制
                    if (StringUtil.lightsAvailable) {
                        // backlightCountdown counts ticks until the lights go off. It then rests at
                        // -1, so the lights stay as set until it is reset.
                        if (BrowserScreen.backlightCountdown == 0) {
                            // setLights(0) runs only on the round the count is exactly 0, because
                            // the decrement right after moves it to -1.
                            StringUtil.setLights(0);
                            --BrowserScreen.backlightCountdown;
                        } else if (BrowserScreen.backlightCountdown >= 0) {
                            --BrowserScreen.backlightCountdown;
                        }
                    }
                    // 刷新循环
                    sleep(BrowserScreen.redrawDelay);
                }
            } catch (Exception ex) {
            }
        }
    }
}
