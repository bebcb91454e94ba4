package com.lordetor.server;

import java.util.Collections;

/**
 * Stand-in for the call centre behind Dial/dialWithMobile (part of the server stand-in): that
 * service rings the user's desk phone and then the number, which can't be had here. No user has a
 * seat in it, so a number is answered "commonUser" and the app dials it itself; no number,
 * "nullNumber".
 */
class Dial {

    private final CrmServer server;

    Dial(CrmServer server) {
        this.server = server;
    }

    void register() {
        server.handle("Dial/dialWithMobile", CrmServer.signedIn(request -> {
            String number = request.get("msgContent");
            return number == null || number.trim().isEmpty() ? Collections.singletonMap("nullNumber", "拨打的号码为空")
                    : Collections.singletonMap("commonUser", "没有呼叫中心坐席");
        }));
    }
}
