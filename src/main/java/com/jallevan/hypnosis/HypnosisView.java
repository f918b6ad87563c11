/*
 * Draws a rotating canvas of coloured sprite bitmaps over a background that slowly pulses between
 * two fixed colours. Each onDraw call advances the rotation by _speed and turns the canvas about
 * its centre. While touch has been called and untouch has not, each frame also adds a point at the
 * last touch position. Sprites are built lazily on the first draw, so shapeCount and drawing
 * depend on that first frame. Shape index, colour and speed are set through type, color and speed,
 * and they apply to points added afterwards.
 */
package com.jallevan.hypnosis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class HypnosisView extends View {

    /**
     * Side in pixels of every sprite bitmap, set once in Create as a twelfth of the view width,
     * e.g. 1080 px wide gives 90.
     */
    private int spriteSize;

    /**
     * Canvas rotation in degrees, advanced by _speed on each frame; addPoint subtracts it so new
     * points land under the finger.
     */
    private float angle = 0;
    private ArrayList<HypnosisViewItem> items;
    private Paint paint = null;
    private Paint paintBg = null;
    private ArrayList<Bitmap> shapes;

    /**
     * Set by touch and cleared by untouch; while set, each frame adds a point at _x,_y, so a
     * finger held still still lays a trail as the view turns.
     */
    private boolean needAdd = false;
    private float _x,_y;

    private RgbColor curColor; //текущий цвет фона
    /**
     * Colour that curColor eases toward; onDraw swaps it between the two fixed colours.
     */
    private RgbColor targetColor;

    private boolean created = false;

    private int _type = 0;
    private int _color = Color.WHITE;
    private int _size = 50;
    private int _speed = 5;



    private class RgbColor {
        float red;
        float green;
        float blue;
        RgbColor(float _r, float _g, float _b){
            red = _r;
            green = _g;
            blue = _b;
        }
        /**
         * True when each channel differs by less than 1, which is the stop test for the easing in
         * onDraw, since its 1/100 steps approach the target without reaching it exactly.
         */
        public boolean approxEquals(RgbColor other){
            if (Math.abs(red-other.red) < 1.0f && Math.abs(green-other.green) < 1.0f && Math.abs(blue-other.blue) < 1.0f) return true;
            else return false;
        }
    }

    /**
     * Класс элемента, хранит тип спрайта, цвет и текущие координаты
     */
    private class HypnosisViewItem {
        int bitmap;
        int color;
        float size;

        float x;
        float y;
    }

    public HypnosisView(Context context) {
        super(context);
        init(null, 0);
    }

    public HypnosisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HypnosisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


    private void init(AttributeSet attrs, int defStyle) {
        items = new ArrayList<>();

        paint = new Paint();
        paint.setAntiAlias(true);

        paintBg = new Paint();

        angle = 0;

    }

    /**
     * Runs from the first onDraw rather than init because getWidth is only known after layout. The
     * list order gives the indices type() selects: 0 circle, 1 square, 2 triangle, 3 star.
     */
    private void Create() {
        shapes = new ArrayList<>();


        spriteSize = getWidth() / 12;

        Bitmap temp_bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cir);
        temp_bitmap = Bitmap.createScaledBitmap(temp_bitmap, spriteSize, spriteSize, true);
        shapes.add(temp_bitmap);

        temp_bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.square);
        temp_bitmap = Bitmap.createScaledBitmap(temp_bitmap, spriteSize, spriteSize, true);
        shapes.add(temp_bitmap);

        temp_bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.triangle);
        temp_bitmap = Bitmap.createScaledBitmap(temp_bitmap, spriteSize, spriteSize, true);
        shapes.add(temp_bitmap);

        temp_bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.star);
        temp_bitmap = Bitmap.createScaledBitmap(temp_bitmap, spriteSize, spriteSize, true);
        shapes.add(temp_bitmap);

        curColor = new RgbColor(11.0f,16.0f,19.0f);
        targetColor = new RgbColor(9.0f,41.0f,61.0f);
    }

    /**
     * Only valid after the first draw, since shapes is built in Create.
     */
    public int shapeCount() {
        return shapes.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!created) {
            created = true;
            Create();
        }

        if (needAdd) addPoint(_x, _y);

        // Each frame moves every channel 1/100 of the remaining gap, e.g. red going from 11 toward
        // 9 first steps by 0.02.
        curColor.red += (targetColor.red - curColor.red)/100;
        curColor.green += (targetColor.green - curColor.green)/100;
        curColor.blue += (targetColor.blue - curColor.blue)/100;

        if (curColor.approxEquals(targetColor)) {
            // Red is 11 only in the first colour, so this picks the other one as the next target,
            // making the background swing back and forth.
            if (targetColor.red == 11) {
                targetColor = new RgbColor(9.0f,41.0f,61.0f);
            } else {
                targetColor = new RgbColor(11.0f,16.0f,19.0f);
            }
        }

        paintBg.setColor(Color.argb(255,(int)curColor.red,(int)curColor.green,(int)curColor.blue));

        canvas.drawRect(0,0,getWidth(), getHeight(), paintBg);

        angle += _speed;
        int filterColor = Color.WHITE;
        // LightingColorFilter multiplies sprite pixels by the colour and adds nothing; white
        // leaves them unchanged.
        paint.setColorFilter(new LightingColorFilter(filterColor, 0));

        canvas.save();
        // Items are stored relative to the centre in unrotated coordinates, so one rotate about
        // the centre spins all of them together.
        canvas.rotate(angle, getWidth()/2, getHeight()/2);

        for (int i = 0; i < items.size(); i++) {
            // A new filter is made only when the colour differs from the previous item's, so runs
            // of same-coloured items share one.
            if (items.get(i).color != filterColor) {
                filterColor = items.get(i).color;
                paint.setColorFilter(new LightingColorFilter(filterColor, 0));
            }
            Bitmap bitmap = shapes.get(items.get(i).bitmap);
            // Subtracting half the sprite size makes the item position the sprite's centre.
            canvas.drawBitmap(bitmap,getWidth()/2+items.get(i).x - spriteSize/2, getHeight()/2+items.get(i).y - spriteSize/2, paint);

        }

        canvas.restore();

    }

    public void addPoint(float x, float y) {
        HypnosisViewItem hvi = new HypnosisViewItem();
        hvi.bitmap = _type;
        hvi.color = _color;
        hvi.size = 10;



        // Converts the touch to polar form around the centre and removes the current rotation, so
        // the later canvas.rotate(angle) puts the point back under the finger. E.g. with angle 90
        // a touch 100 px right of centre is stored as (0, -100), which a 90 degree clockwise
        // rotate maps back to (100, 0).
        float dx = (x - getWidth()/2);
        float dy = y - getHeight()/2;

        double distance = Math.sqrt(dx*dx + dy*dy);
        double theta = Math.atan2(dy, dx);

        hvi.x = (float)(distance*Math.cos(-angle*Math.PI/180 + theta));
        hvi.y = (float)(distance*Math.sin(-angle*Math.PI/180 + theta));

        items.add(hvi);
        // Keeps at most 400 items by dropping the oldest, which is also the one drawn first.
        if (items.size() > 400) items.remove(0);
    }

    public void touch(float x, float y) {
        this._x = x;
        this._y = y;
        needAdd = true;
    }

    public void untouch() {
        this.needAdd = false;
    }

    public void clear(){
        items.clear();
    }

    public void type(int type){
        _type = type;
    }

    public void color(int color){
        _color = color;
    }

    public void size(int size){
        _size = size;
    }

    public void speed(int speed){
        _speed = speed;
    }

}
