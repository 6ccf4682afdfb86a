/*
 * Polls the given channels until every view matches the first channel's view, or until the timeout
 * passes, then logs success or throws TimeoutException. "Matching" means equal member counts, as
 * decided by viewsNotEqual.
 */
package com.fr.cluster.engine.core.jchannel;

import com.fr.log.FineLoggerFactory;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.TimeoutException;
import com.fr.third.jgroups.View;

class JChannelUtils {

    /**
     * 等待直到所有的Channel都有一个相同的视图，如果给定时间内，不能达到，那么将抛出一个异常
     *
     * @param timeout  最长等待时间(毫秒)，需要大于0
     * @param interval 两次检查之间的间隔(毫秒)，需要小于timeout
     * @param channels 检查相应channel的View信息
     * @exception TimeoutException 超时范围内所有频道不具有相同的视图时抛出
     */
    static void waitUntilChannelsHaveSameView(long timeout, long interval, final JChannel... channels) throws TimeoutException {
        // E.g. timeout 1000 with interval 1000 is rejected, as is any timeout of 0 or less.
        if (interval >= timeout || timeout <= 0) {
            throw new IllegalArgumentException("interval needs to be smaller than timeout or timeout needs to be > 0");
        }

        if (channels.length == 0) {
            return;
        }

        long start = System.currentTimeMillis();
        long end = start + timeout;
        // Each pass rereads channels[0]'s view as the reference. The loop can overrun the deadline
        // by up to one interval plus the time of a check.
        while (System.currentTimeMillis() <= end) {
            boolean same = true;
            final View first = channels[0].getView();
            for (JChannel ch : channels) {
                if (viewsNotEqual(ch.getView(), first)) {
                    same = false;
                    break;
                }
            }

            if (same) {
                FineLoggerFactory.getLogger().info("After {}ms, all Channels finally have correct view:", System.currentTimeMillis() - start);
                for (JChannel ch : channels) {
                    FineLoggerFactory.getLogger().info("View:{} | Channel:{}", ch.getViewAsString(), ch.getClusterName());
                }
                return;
            } else {
                // If sleep is interrupted, the flag is restored and polling continues, so an
                // interrupt does not end the wait early.
                sleep(interval);
            }
        }

        // After the deadline, views are read once more. If they now all match, the method returns
        // normally without the success log.
        final View[] views = new View[channels.length];
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < channels.length; i++) {
            views[i] = channels[i].getView();
            sb.append(channels[i].getClusterName()).append(": ").append(views[i]).append("\n");
        }

        // 此时channels不为空
        final View first = channels[0].getView();
        for (View v : views) {
            if (viewsNotEqual(v, first)) {
                throw new TimeoutException("Timeout " + timeout + " kicked in, views are:\n" + sb);
            }
        }
    }

    private static boolean viewsNotEqual(View view1, View view2) {
        // Only member array lengths are compared, so views [A,B] and [C,D] count as equal.
        return view1.getMembersRaw().length != view2.getMembersRaw().length;
    }

    private static void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // set interrupt flag
        }
    }
}
