/*
 * Turns raw touch events on a view into single-finger drags, two-finger pinch zooms, quarter-turn
 * rotations, long presses and double taps, and passes each one to a single callback interface.
 * onTouch first maps pointer coordinates into the editor view's frame, using both views' screen
 * offsets, which it re-reads on every event. It then runs a small state machine (none, move, zoom)
 * driven by the distance between pointer IDs 0 and 1. Every event is also fed to a
 * GestureDetector, whose long-press handler checks the current mode. Callback return values are
 * ignored, and a no-op listener is used when none is set.
 */
package com.melteto.NeonLightBoard;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class TouchDetector implements View.OnTouchListener {
    private static final String TAG = "TouchDetector";
    private static final boolean DBG = false;

    // メインエディタと位置比較するビュー
    View editor;
    // タッチ処理を引き渡す対象リスナ
    OnTouchListener touchListener;
    // タッチ処理モード
    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_ZOOM = 2;
    /**
     * NONE means no finger is down, MOVE follows one pointer and ZOOM follows the pointer pair;
     * isTouching depends on both active modes being positive.
     */
    int mode = MODE_NONE;
    // ジェスチャイベント処理検知
    GestureDetector gestureDet;
    // 各ビューの画面位置
    int[] editOffset = new int[2];
    int[] viewOffset = new int[2];
    // 前回位置と現在位置
    PointF pos, lastPos;
    // 移動量
    float moveX, moveY;

    /**
     * Converts radians to degrees (about 57.3 per radian).
     */
    private static final float DEGREE = (float)(180 / Math.PI);
    // ピンチ中の起点間距離・中点、回転開始起点、前画像距離・現在画像距離・拡大率、角度・回転起点角度・回転量
    private static final float DISTANCE_MIN = 10f;
    /**
     * Pointers closer than 10 px count as a single touch; GetDistance returns 0 when pointer 0 or
     * 1 is missing, so that case always falls below this.
     */
    float lastDist = DISTANCE_MIN, dist = DISTANCE_MIN;
    PointF startMidPt;
    /**
     * A twist under 70 degrees is read as a zoom; at 70 degrees or more a fixed 90-degree rotation
     * is sent.
     */
    private static final float QUARTER_TURN_TWIST = 70;
    private static final float ANGLE_NONE = 360;
    float startAngle = ANGLE_NONE, angle = ANGLE_NONE, angleTwist = 0;
    /**
     * A zoom is reported only once the distance ratio leaves the range (1/1.01, 1.01), about a 1%
     * change.
     */
    private static final float SCALE_STEP = 1.01f;
    private static final float MOVE_STEP = 1f;
    float scale;

    /**
     * Every handler returns false, so onTouch can call the listener without null checks.
     */
    private static final OnTouchListener nullListener = new OnTouchListener() {
        public boolean onTouchDown(float x, float y) {return false;}
        public boolean onTouchMove(float x, float y, float posX, float posY) {return false;}
        public boolean onTouchUp(float x, float y, int pointer) {return false;}
        public boolean onTouchPointerUp(float x, float y, int pointer) {return false;}
        public boolean onTouchZoom(float scale, float posX, float posY) {return false;}
        public boolean onTouchRotate(float angle, float posX, float posY) {return false;}
        public boolean onTouchLong(float x, float y) {return false;}
        public boolean onTouchDoubleTap(float x, float y) {return false;}
    };

    interface OnTouchListener {
        // タッチダウン処理
        // タッチ座標
        boolean onTouchDown(float x, float y);
        // タッチ移動処理
        // 移動量、現座標
        boolean onTouchMove(float move_x, float move_y, float x, float y);
        // タッチアップ処理
        // タッチ座標、離したポインタのID
        boolean onTouchUp(float x, float y, int nSensorTouch);
        // マルチタッチ途中でタッチアップ処理
        // タッチ座標、離したポインタのID
        boolean onTouchPointerUp(float x, float y, int nSensorTouch);
        // ズーム処理
        // ズーム率、画像中心座標
        boolean onTouchZoom(float scale, float focus_x, float focus_y);
        // 回転処理
        // 回転角、画像中心座標
        boolean onTouchRotate(float angle, float rotate_x, float rotate_y);
        // 長押し処理
        // タッチ座標
        boolean onTouchLong(float x, float y);
        // ダブルタップ処理
        // タッチ座標
        boolean onTouchDoubleTap(float x, float y);
    }

    void setOnTouchListener(OnTouchListener listener, OnTouchListener listenerOther) {
        // Passing null falls back to the no-op listener, so callers can clear the callback this
        // way.
        touchListener = (listener != null) ? listener : nullListener;
    }

    boolean isTouching() {
        return (mode > MODE_NONE);
    }

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public void onLongPress(MotionEvent event) {
            // A long press is reported only while a single touch is in progress; after a pinch has
            // started or the finger is lifted it is dropped.
            if (mode != MODE_MOVE) return;
            PointF pos = GetPosition(event, 0);
            touchListener.onTouchLong(pos.x, pos.y);
        }

        public boolean onDoubleTap(MotionEvent event) {
            // Unlike the other callbacks, double tap passes raw screen coordinates, not
            // editor-relative ones.
            float x = event.getRawX(), y = event.getRawY();
            touchListener.onTouchDoubleTap(x, y);
            return true;
        }
    };

    TouchDetector(Context con, View target) {
        editor = target;
        touchListener = nullListener;
        // Instance field initializers run before the constructor body, so gestureListener is
        // already set here.
        gestureDet = new GestureDetector(con, gestureListener);
    }

    // タッチ処理
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (editor != null) editor.getLocationOnScreen(editOffset);
        if (view != null) view.getLocationOnScreen(viewOffset);

        int action = event.getAction();
        // For pointer down and pointer up this is the pointer that changed; for moves it is 0.
        int idx = event.getActionIndex();
        int id = event.getPointerId(idx);
        switch (action & MotionEvent.ACTION_MASK) {
            // マルチタッチ状態へ移行中
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch starts only if pointers 0 and 1 both exist and are at least 10 px apart;
                // otherwise the mode stays MOVE, and the move branch can still switch over later.
                lastDist = GetDistance(event);
                if (lastDist >= DISTANCE_MIN) {
                    startMidPt = GetMidpoint(event);
                    startAngle = GetAngle(event);
                    mode = MODE_ZOOM;
                }
                break;
            // シングルタッチ開始
            case MotionEvent.ACTION_DOWN:
                lastPos = GetPosition(event, idx);
                mode = MODE_MOVE;
                touchListener.onTouchDown(lastPos.x, lastPos.y);
                break;
            // マルチタッチに成る途中でタッチアップ(マルチ→シングル中の場合)
            // マルチタッチ離して残り1箇所になった
            case MotionEvent.ACTION_POINTER_UP:
                // The mode is not changed here; the next move finds the distance below the minimum
                // once one of the pair is gone, and falls back to MOVE.
                pos = GetPosition(event, idx);
                touchListener.onTouchPointerUp(pos.x, pos.y, id);
                break;
            // 最後の1箇所のタッチが外れた瞬間
            case MotionEvent.ACTION_UP:
                pos = GetPosition(event, idx);
                // The mode is cleared before the callback, so isTouching already returns false
                // inside onTouchUp.
                mode = MODE_NONE;
                touchListener.onTouchUp(pos.x, pos.y, id);
                break;
            // タッチ操作無効化
            case MotionEvent.ACTION_CANCEL:
                // A cancel resets the state without notifying the listener.
                mode = MODE_NONE;
                break;
            // タッチ移動中
            case MotionEvent.ACTION_MOVE:
                // シングルタッチ中
                if (mode == MODE_MOVE) {
                    dist = GetDistance(event);
                    if (dist < DISTANCE_MIN) {
                        pos = GetPosition(event, idx);
                        moveX = pos.x - lastPos.x;
                        moveY = pos.y - lastPos.y;
                        // lastPos advances only when a move is sent, so small steps add up: 0.6 px
                        // and then another 0.6 px are reported together as 1.2.
                        if ((Math.abs(moveX)>=MOVE_STEP) || (Math.abs(moveY)>=MOVE_STEP)) {
                            touchListener.onTouchMove(moveX, moveY, pos.x, pos.y);
                            lastPos.set(pos);
                        }
                    } else {
                        // On entering zoom, the base distance, base angle and pinch centre are
                        // fixed from this event.
                        lastDist = dist;
                        startAngle = GetAngle(event);
                        startMidPt = GetMidpoint(event);
                        mode = MODE_ZOOM;
                    }
                    break;
                }
                // マルチタッチ中
                if (mode == MODE_ZOOM) {
                    dist = GetDistance(event);
                    if (dist < DISTANCE_MIN) {
                        // Resetting lastPos stops the first drag delta from jumping from the
                        // finger's position before the pinch.
                        lastPos = GetPosition(event, idx);
                        mode = MODE_MOVE;
                        break;
                    }

                    angle = GetAngle(event);
                    angleTwist = angle - startAngle;
                    // Wraps the twist into the range -180 to 180: a start of 170 and a current
                    // angle of -170 gives -340, which becomes +20.
                    if (angleTwist > 180) angleTwist -= 360;
                    if (angleTwist < -180) angleTwist += 360;
                    if (Math.abs(angleTwist) < QUARTER_TURN_TWIST) {
                        // The scale is measured against the last reported distance: with lastDist
                        // 200, a distance of 203 gives 1.015, which is sent, and lastDist becomes
                        // 203; a distance of 201 gives 1.005, which is skipped while lastDist
                        // stays 200, so slow pinches add up.
                        scale = dist / lastDist;
                        // 画面拡大率の変化が限界値以下の変化(画面更新判定)
                        if ((scale > (1/ SCALE_STEP)) && (scale < SCALE_STEP)) break;
                        lastDist = dist;
                        // The focus is the midpoint captured when the pinch started, not the
                        // current one.
                        touchListener.onTouchZoom(scale, startMidPt.x, startMidPt.y);
                        break;
                    }
                    // Any twist of 70 degrees or more sends exactly ±90, e.g. 72 gives +90; the
                    // base angle, distance and midpoint are then reset, so the next rotation needs
                    // another 70 degrees.
                    float rotAngle = 90 * Math.signum(angleTwist);
                    touchListener.onTouchRotate(rotAngle, startMidPt.x, startMidPt.y);
                    lastDist = dist;
                    startAngle = angle;
                    startMidPt = GetMidpoint(event);
                    break;
                }
            }
            // Every event reaches the gesture detector after the switch has updated the mode.
            gestureDet.onTouchEvent(event);
        return true;
    }

    private PointF GetPosition(MotionEvent event, int idx) {
        final float x = event.getX(idx) + (viewOffset[0] - editOffset[0]);
        final float y = event.getY(idx) + (viewOffset[1] - editOffset[1]);
        return new PointF(x, y);
    }

    // 現在検出している2点間の中点を取得
    // 1点しか検出していない場合(シングルタッチ時等)は null が返る
    private PointF GetMidpoint(MotionEvent event) {
        // These look up pointer IDs 0 and 1, not the first two pointer indices.
        final int idx0 = event.findPointerIndex(0);
        final int idx1 = event.findPointerIndex(1);
        if ((idx0 == -1) || (idx1 == -1)) {
            return null;
        }
        final float x = (event.getX(idx0) + event.getX(idx1)) / 2 + (viewOffset[0] - editOffset[0]);
        final float y = (event.getY(idx0) + event.getY(idx1)) / 2 + (viewOffset[1] - editOffset[1]);
        return new PointF(x, y);
    }

    // 現在検出している2点間の距離を取得する
    // 1点のみの場合(シングルタッチ時等)は 0 が返る
    private float GetDistance(MotionEvent event) {
        final int idx0 = event.findPointerIndex(0);
        final int idx1 = event.findPointerIndex(1);
        if ((idx0 == -1) || (idx1 == -1)) {
            return 0;
        }
        final float dx = event.getX(idx1) - event.getX(idx0);
        final float dy = event.getY(idx1) - event.getY(idx0);
        return (float)Math.hypot(dx,dy);
    }

    // 2点間のタッチ位置の角度を取得する
    // 1点のみ押されている場合(シングルタッチ時等)は 0 が返る
    private float GetAngle(MotionEvent event) {
        final int idx0 = event.findPointerIndex(0);
        final int idx1 = event.findPointerIndex(1);
        if ((idx0 == -1) || (idx1 == -1)) {
            return 0;
        }
        final float dx = event.getX(idx1) - event.getX(idx0);
        final float dy = event.getY(idx1) - event.getY(idx0);
        // atan2 gives degrees in (-180, 180]; because screen y points down, a rising angle means a
        // clockwise turn on screen.
        return (float)Math.atan2(dy,dx) * DEGREE;
    }
}
