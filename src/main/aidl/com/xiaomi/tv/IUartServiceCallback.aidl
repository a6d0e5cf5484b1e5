package com.xiaomi.tv;

/** Events the MStar UART service reports to MstarManager. */
interface IUartServiceCallback {
    void channelGet(int state, int flag);
    void sourceChange(int source, int status);
}
