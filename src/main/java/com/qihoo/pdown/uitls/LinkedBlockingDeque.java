package com.qihoo.pdown.uitls;

/** The engine's bounded deque; the platform one does the work. */
public class LinkedBlockingDeque<E> extends java.util.concurrent.LinkedBlockingDeque<E> {
    public LinkedBlockingDeque(int capacity) {
        super(capacity);
    }
}
