package ru.sytario.smartService.controller;

import android.view.Surface;
import android.view.SurfaceView;

/**
 * A player activity that lends its video surface: the ad Player, and the native player of
 * LBPlaybackFragment, render onto the Surface it returns.
 */
public interface SurfaceActively {
    Surface getSurface();

    SurfaceView getSurfaceView();
}
