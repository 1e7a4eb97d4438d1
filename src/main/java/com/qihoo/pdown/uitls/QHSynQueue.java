/*
 * Wraps a capacity-bounded LinkedBlockingDeque: InserTail and InsertHead block while it is full,
 * the untimed Fetch blocks while it is empty, and blocked calls end with InterruptedException on
 * interrupt.
 */
package com.qihoo.pdown.uitls;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * 可设置容量的同步队列
 */
public class QHSynQueue {
	private BlockingDeque<Object> qhDeque;

	public QHSynQueue(int capacity) {
 
		// A capacity below 1 throws IllegalArgumentException.
		qhDeque = new LinkedBlockingDeque<Object>(capacity);
	}

    public int getDequeSize() throws InterruptedException
    {
       return qhDeque.size();
    }
	public void InserTail(java.lang.Object e) throws InterruptedException {

		qhDeque.putLast(e);
	}

	public void InsertHead(java.lang.Object e) throws InterruptedException {

		qhDeque.putFirst(e);
	}

	public java.lang.Object Fetch() throws InterruptedException {
		return qhDeque.take();
	}

	/* timeOut 单位毫秒 */
	public java.lang.Object Fetch(long timeOut) throws InterruptedException
	{
		// Gives null if nothing arrives within timeOut ms.
		return qhDeque.poll(timeOut,TimeUnit.MILLISECONDS);
	}
}
