package com.briririo.player;

/**
 * Plays the stream on a TextureView and keeps no picture of it.
 */
public class SurfacePlayer extends Player {
}
