/*
 * Keeps PtrUIHandler instances in a singly linked list of nodes and passes each UI callback to all
 * of them in insertion order. The head node exists even when the chain is empty, with a null
 * handler marking that state. addHandler changes the chain in place and skips a handler already
 * present, while removeHandler may drop the head, so callers must keep the node it returns. Each
 * dispatch method walks from the node it is called on to the tail.
 */
package com.meizu.ptrpullrefreshlayout;

import com.meizu.ptrpullrefreshlayout.indicator.PtrIndicator;

class PtrUIHandlerChain implements PtrUIHandler {
    private PtrUIHandler handler;
    private PtrUIHandlerChain next;

    private PtrUIHandlerChain() {
    }

    private boolean holdsHandler(PtrUIHandler handler) {
        // Compares by identity, so an equal but distinct handler object is treated as a different
        // handler.
        return this.handler != null && this.handler == handler;
    }

    private PtrUIHandler getHandler() {
        return handler;
    }

    public static PtrUIHandlerChain newChain() {
        return new PtrUIHandlerChain();
    }

    public static void addHandler(PtrUIHandlerChain chain, PtrUIHandler handler) {

        if (null == handler) {
            return;
        }

        if (null == chain) {
            return;
        }

        // An empty head is filled in place rather than given a successor node.
        if (null == chain.handler) {
            chain.handler = handler;
            return;
        }

        PtrUIHandlerChain next;
        // Example: with A then B stored, adding B stops at B unchanged; adding C appends a new
        // node after B.
        do {
            if (chain.holdsHandler(handler)) {
                break;
            }

            next = chain.next;
            if (null == next) {
                PtrUIHandlerChain newHolder = new PtrUIHandlerChain();
                newHolder.handler = handler;
                chain.next = newHolder;
                break;
            }

            chain = next;
        } while (true);
    }

    public static PtrUIHandlerChain removeHandler(PtrUIHandlerChain chain, PtrUIHandler handler) {

        if (null == chain) {
            return chain;
        }

        if (null == handler) {
            return chain;
        }

        if (null == chain.handler) {
            return chain;
        }

        PtrUIHandlerChain header = chain;
        PtrUIHandlerChain pre = null;

        // Keeps scanning after a match, so every node holding the handler is unlinked, and each
        // removed node has its next link cleared.
        do {
            if (chain.holdsHandler(handler)) {
                if (null == pre) {
                    // Example: removing A from A then B makes B the new head and detaches A.
                    header = chain.next;
                    chain.next = null;
                    chain = header;
                } else {
                    pre.next = chain.next;
                    chain.next = null;
                    chain = pre.next;
                }
            } else {
                pre = chain;
                chain = chain.next;
            }
        } while (null != chain);

        // When every node was removed, a fresh empty node is returned instead of null so callers
        // can keep dispatching on it.
        if (null == header) {
            header = new PtrUIHandlerChain();
        }

        return header;
    }

    public boolean hasHandler() {
        return this.handler != null;
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        // Only this callback returns early on an empty head; the others walk the chain anyway and
        // skip nodes with no handler.
        if (!hasHandler()) {
            return;
        }
        PtrUIHandlerChain cur = this;
        do {
            PtrUIHandler ha = cur.getHandler();
            if (null != ha) {
                ha.onUIRefreshPrepare(frame);
            }
            cur = cur.next;
        } while (null != cur);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        PtrUIHandlerChain cur = this;
        do {
            PtrUIHandler ha = cur.getHandler();
            if (null != ha) {
                ha.onUIRefreshBegin(frame);
            }
            cur = cur.next;
        } while (null != cur);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        PtrUIHandlerChain cur = this;
        do {
            PtrUIHandler ha = cur.getHandler();
            if (null != ha) {
                ha.onUIRefreshComplete(frame);
            }
            cur = cur.next;
        } while (null != cur);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        PtrUIHandlerChain cur = this;
        do {
            PtrUIHandler ha = cur.getHandler();
            if (null != ha) {
                ha.onUIReset(frame);
            }
            cur = cur.next;
        } while (null != cur);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {

        PtrUIHandlerChain cur = this;
        do {
            PtrUIHandler ha = cur.getHandler();
            if (null != ha) {
                ha.onUIPositionChange(frame, isUnderTouch, status, ptrIndicator);
            }
            cur = cur.next;
        } while (null != cur);

    }
}
