/*
 * Paints a book cover as a View without image assets, choosing one of three cloth and foil
 * palettes. Each palette's artwork is drawn once into a Picture by the nested Engraving class and
 * kept in a static cache shared by every instance. setPalette must run before the first draw
 * because onDraw reads the cached plate; the constructor does this. onDraw then stretches the 160
 * by 224 unit artwork to whatever size the view has.
 */
package cn.solbemex.shufang;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewOutlineProvider;

import java.nio.charset.StandardCharsets;

/** 不依赖外部图片资产的书籍封面。 */
public final class BookArt extends View {
    /**
     * The artwork's coordinate space, 160 by 224 units, a 5:7 ratio; every drawing call in
     * Engraving uses these units.
     */
    private static final int WIDTH = 160;
    private static final int HEIGHT = 224;
    /**
     * Plates are recorded at three times the design size, 480 by 672, with the recording canvas
     * scaled by 3 so drawing code still works in design units.
     */
    private static final int PRINT_SCALE = 3;
    private static final RectF TRIM = new RectF(0, 0, WIDTH, HEIGHT);
    /**
     * The corner radius is 2.5% of the view width, so a 160-pixel-wide cover gets radius 4,
     * matching the 4-unit rounded clip used when recording; the elevation shadow follows this
     * shape.
     */
    private static final ViewOutlineProvider COVER_OUTLINE = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                view.getWidth() * 0.025f);
        }
    };
    // 每种版式的封面布色与对应的烫金色。
    private static final int[] CLOTH = {0xff244c40, 0xff834a3e, 0xff323f59};
    /**
     * FOIL, CLOTH and PLATES are all indexed by the same palette number, which comes from floorMod
     * against CLOTH.length, so the three arrays must keep the same length.
     */
    private static final int[] FOIL = {0xffdfce96, 0xffefd3a1, 0xffe2d3aa};
    /**
     * Lazily filled cache, one recorded plate per palette, shared by all BookArt instances.
     */
    private static final Picture[] PLATES = new Picture[3];
    /**
     * Starts at -1, which floorMod never returns, so the first setPalette call always records or
     * fetches a plate.
     */
    private int edition = -1;
    private Picture plate;
    public BookArt(Context context, int edition) {
        super(context);
        setPalette(edition);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setOutlineProvider(COVER_OUTLINE);
        // Two density-independent pixels of elevation, for example 6 pixels at density 3.
        setElevation(context.getResources().getDisplayMetrics().density * 2);
    }
    /** 为任意书籍 id 分配稳定版式。 */
    public static int paletteFor(String id) {
        // A null or empty id falls back to palette 0.
        if (id == null || id.isEmpty()) return 0;
        // A leading hex digit is used directly: "a3f..." gives nibble 10, and 10 mod 3 selects
        // palette 1; other first characters use their first UTF-8 byte instead, read as unsigned.
        int nibble = "0123456789abcdef".indexOf(Character.toLowerCase(id.charAt(0)));
        int bucket = nibble >= 0
            ? nibble : id.getBytes(StandardCharsets.UTF_8)[0] & 0xff;
        return Math.floorMod(bucket, CLOTH.length);
    }
    public void setPalette(int edition) {
        // Any int is accepted: -1 wraps to palette 2 and 4 to palette 1.
        int next = Math.floorMod(edition, CLOTH.length);
        if (next == this.edition) return;
        this.edition = next;
        // Record this palette's plate only the first time any instance asks for it.
        if (PLATES[next] == null) PLATES[next] = new Engraving(this.edition).record();
        plate = PLATES[this.edition];
        invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int saveCount = canvas.save();
        // Maps design units onto the view: a 320 by 448 view gets a scale of 2 on both axes.
        canvas.scale(getWidth() / (float) WIDTH, getHeight() / (float) HEIGHT);
        // Drawing into TRIM shrinks the 480 by 672 recording back to 160 by 224 units before the
        // canvas scale applies.
        canvas.drawPicture(plate, TRIM);
        canvas.restoreToCount(saveCount);
    }
    /**
     * Single-use recorder for one palette; the canvas field is set by record, so the drawing
     * helpers work only while record runs.
     */
    private static final class Engraving {
        private final int edition;
        private final int foil;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Canvas canvas;
        Engraving(int edition) {
            this.edition = edition;
            foil = FOIL[edition];
        }

        Picture record() {
            Picture picture = new Picture();
            canvas = picture.beginRecording(WIDTH * PRINT_SCALE, HEIGHT * PRINT_SCALE);
            canvas.scale(PRINT_SCALE, PRINT_SCALE);
            Path cover = new Path();
            cover.addRoundRect(TRIM, 4, 4, Path.Direction.CW);
            // Clips everything that follows, including the spine and border, to the rounded cover
            // shape.
            canvas.clipPath(cover);
            canvas.drawColor(CLOTH[edition]);
            ink(Color.WHITE, 13, .55f);
            // Faint white diagonal hatching; lines start past the left edge and run to WIDTH + 8
            // so the 6-unit slant still covers the right edge.
            for (int x = 15; x < WIDTH + 8; x += 4) line(x, 0, x - 6, HEIGHT);
            int save = canvas.save();
            // Lifts each motif 36 units; restoring afterwards keeps the spine and border in
            // unshifted coordinates.
            canvas.translate(0, -36);
            if (edition == 0) coast();
            else if (edition == 1) ginkgo();
            else nightSky();
            canvas.restoreToCount(save);
            binding();
            picture.endRecording();
            return picture;
        }
        /**
         * Resets the shader every time so the spine gradient cannot leak into later strokes;
         * setAlpha after setColor overrides the colour's own alpha, and a stroke of 0 selects
         * fill.
         */
        private void ink(int color, int alpha, float stroke) {
            paint.setShader(null);
            paint.setColor(color);
            paint.setAlpha(alpha);
            paint.setStyle(stroke == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        private void line(float x1, float y1, float x2, float y2) {
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
        private void binding() {
            // 书脊阴影、书脊烫金线与封面边框。
            ink(Color.BLACK, 255, 0);
            // Set after ink, because ink clears the shader; the gradient shades the first 13 units
            // as the spine.
            paint.setShader(new LinearGradient(0, 0, 13, 0,
                new int[]{0x61000000, 0x16000000, 0x3b000000, 0x00ffffff},
                new float[]{0, .28f, .68f, 1}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, 13, HEIGHT, paint);
            ink(foil, 100, .7f);
            line(10.5f, 1, 10.5f, HEIGHT - 1);
            ink(foil, 96, .7f);
            canvas.drawRect(18, 10, WIDTH - 9, HEIGHT - 10, paint);
        }
        private void coast() {
            // 海岸、灯塔与光束。
            ink(foil, 70, .7f);
            // Light beams fan out to the left and right from the lamp near x 101 to 112, y 115.
            for (int i = 0; i < 5; i++) line(101, 115, 21, 86 + i * 6);
            for (int i = 0; i < 3; i++) line(112, 115, 151, 102 + i * 6);
            ink(foil, 202, 1.2f);
            Path coast = new Path();
            coast.moveTo(22, 169);
            coast.cubicTo(52, 167, 60, 155, 76, 153);
            coast.cubicTo(86, 151, 96, 153, 105, 147);
            coast.cubicTo(118, 139, 128, 151, 151, 143);
            canvas.drawPath(coast, paint);
            ink(foil, 94, .9f);
            for (int i = 0; i < 5; i++) {
                Path cliff = new Path();
                cliff.moveTo(67 + i * 8, 156 + i);
                cliff.quadTo(93 + i * 4, 169, 145, 150 + i * 2);
                canvas.drawPath(cliff, paint);
            }
            ink(foil, 234, 1.5f);
            line(102, 122, 98, 149); line(110, 122, 115, 146);
            line(99, 122, 113, 122); line(99, 119, 113, 119);
            line(101, 119, 101, 111); line(111, 119, 111, 111);
            line(99, 111, 113, 111); line(99, 111, 106, 106); line(106, 106, 113, 111); line(106, 106, 106, 102);
            ink(foil, 213, 0);
            canvas.drawCircle(106, 115, 1.6f, paint);
            ink(foil, 146, .85f);
            line(103, 129, 110, 127);
            line(102, 137, 111, 134);
            for (int i = 0; i < 10; i++) {
                float y = 169 + i * 3.6f;
                float to = 145 - (i % 3) * 7;
                Path wave = new Path();
                wave.moveTo(24 + (i % 4) * 2, y);
                wave.cubicTo(46, y + 5, 54, y - 5, 76, y);
                wave.cubicTo(98, y + 4, 116, y - 4, to, y - 2);
                canvas.drawPath(wave, paint);
            }
            ink(foil, 154, .75f);
            line(63, 119, 66, 121); line(66, 121, 69, 119);
            line(72, 113, 74, 114); line(74, 114, 77, 112);
        }
        private void ginkgo() {
            // 银杏枝与四片叶子。
            ink(foil, 208, 1.5f);
            Path branch = new Path();
            branch.moveTo(49, 209); branch.cubicTo(70, 186, 84, 167, 108, 131);
            canvas.drawPath(branch, paint);
            line(68, 186, 55, 172); line(87, 159, 80, 140); line(79, 171, 107, 171);
            line(99, 143, 111, 131);
            // Each leaf gets its base point, rotation in degrees and scale.
            leaf(55, 172, -42, .79f);
            leaf(80, 141, -25, .87f);
            leaf(106, 172, 50, .82f);
            leaf(108, 131, 14, .93f);
        }
        private void leaf(float x, float y, float degrees, float scale) {
            int save = canvas.save();
            // Transforms stack in order, so the leaf is scaled, then rotated, then moved to its
            // base point.
            canvas.translate(x, y); canvas.rotate(degrees); canvas.scale(scale, scale);
            Path outline = new Path();
            outline.moveTo(0, 0);
            outline.cubicTo(-8, -10, -24, -11, -29, -20);
            outline.cubicTo(-26, -28, -15, -34, -5, -34);
            outline.quadTo(-4, -27, -1, -26); outline.quadTo(2, -31, 4, -35);
            outline.cubicTo(14, -36, 24, -29, 28, -24);
            outline.cubicTo(29, -17, 11, -12, 0, 0);
            // A faint fill at alpha 35, then a brighter outline with the same path.
            ink(foil, 35, 0); canvas.drawPath(outline, paint);
            ink(foil, 213, 1.2f); canvas.drawPath(outline, paint);
            // The clip sits inside the saved state, so restoreToCount removes it along with the
            // transforms.
            canvas.clipPath(outline); ink(foil, 136, .65f);
            // Thirteen veins fan from the stem; i = 6 ends at about (34.2, -27.4), past the
            // outline, so the clip trims it.
            for (int i = -6; i <= 6; i++) {
                Path vein = new Path(); vein.moveTo(0, 0);
                vein.quadTo(i * 1.6f, -14, i * 5.7f, -37 + Math.abs(i) * 1.6f); canvas.drawPath(vein, paint);
            } canvas.restoreToCount(save);
        }
        private void nightSky() {
            // 星图：刻度环、轨道、月牙与少数恒星。
            ink(foil, 142, .85f); canvas.drawCircle(86, 149, 47, paint);
            canvas.drawCircle(86, 149, 43, paint);
            // Thirty-six ticks, one every 10 degrees around the ring whose outer circle meets y
            // 102; every third tick, one per 30 degrees, is 5 units long instead of 2.
            for (int i = 0; i < 36; i++) {
                int save = canvas.save(); canvas.rotate(i * 10, 86, 149);
                line(86, 102, 86, i % 3 == 0 ? 107 : 104);
                canvas.restoreToCount(save);
            }
            // The orbit ellipse is tilted 32 degrees counterclockwise about the ring's centre.
            int save = canvas.save(); canvas.rotate(-32, 86, 149);
            ink(foil, 132, .8f); canvas.drawOval(new RectF(25, 132, 147, 166), paint);
            canvas.restoreToCount(save);
            Path moon = new Path(); moon.moveTo(82, 126);
            moon.cubicTo(72, 148, 86, 164, 106, 161);
            moon.cubicTo(78, 181, 57, 146, 82, 126);
            ink(foil, 235, 0); canvas.drawPath(moon, paint);
            ink(foil, 80, .8f);
            line(110, 120, 120, 132); line(120, 132, 114, 145);
            line(114, 145, 105, 139); star(109, 120, 2.8f); star(120, 132, 1.8f);
            star(114, 145, 1.6f); star(106, 139, 1.2f);
            star(60, 164, 2); star(47, 179, 1.5f); star(127, 87, 2); star(35, 112, 1.6f);
        }
        private void star(float cx, float cy, float size) {
            // Draws a plus sign whose arms reach size units from the centre, using its own ink so
            // earlier stroke settings do not matter.
            ink(foil, 224, .9f); line(cx - size, cy, cx + size, cy); line(cx, cy - size, cx, cy + size);
        }
    }
}
