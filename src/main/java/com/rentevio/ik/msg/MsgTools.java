package com.rentevio.ik.msg;

import com.evtavia.core.message.Message2;

/**
 * The annotation tools on the big screen: the client sends the state it wants, the server sends
 * the state it has.
 */
public class MsgTools extends Message2 {
    public boolean brush, spotlight, glass, drawingBoard;
    public int spotShape;
    public int brushSize;
    public int brushColor;
}
