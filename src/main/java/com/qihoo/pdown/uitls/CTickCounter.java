/*
 * Measures elapsed milliseconds against Base.GetTickCount. Start records the origin, Stop freezes
 * the elapsed value, and GetTick reads either the frozen value or the live difference.
 */
package com.qihoo.pdown.uitls;

/** Elapsed milliseconds since the last Start; frozen while stopped. */
public class CTickCounter {
    private long m_start;
    private long m_stopped;
    private boolean m_bStopped;

    public CTickCounter() {
        Start();
    }

    public void Start() {
        m_start = Base.GetTickCount();
        m_bStopped = false;
    }

    public void Stop() {
        // A second Stop keeps the first frozen value.
        if (!m_bStopped) {
            m_stopped = Base.GetTickCount() - m_start;
            m_bStopped = true;
        }
    }

    public long GetTick() {
        return m_bStopped ? m_stopped : Base.GetTickCount() - m_start;
    }

    /**
     * Leaves the stopped flag as it is, so a stopped counter reports 0 until Start runs again.
     */
    public void Reset() {
        m_start = Base.GetTickCount();
        m_stopped = 0;
    }

    public boolean IsStopped() {
        return m_bStopped;
    }
}
