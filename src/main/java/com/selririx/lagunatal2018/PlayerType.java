package com.selririx.lagunatal2018;

/** How tracks are played: streamed by the app's own player. */
enum PlayerType {
    STREAM
}
