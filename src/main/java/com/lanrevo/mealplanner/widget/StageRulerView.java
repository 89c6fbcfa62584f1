package com.lanrevo.mealplanner.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

/**
 * Horizontal month ruler from 0 to MAX_CHILD_AGE. It draws a colored stage band and a slider
 * centered on the child's age. Even months get a digit and odd months a thin vertical notch.
 */
public class StageRulerView extends View {

    /**
     * Odd months 1..23 each get one notch, which makes 12.
     */
    private static final int RULER_NOTCH_LINE_COUNT = 12;

    /**
     * Even months 0..24 each get one digit, which makes 13.
     */
    private static final int RULER_DIGIT_COUNT = 13;

    /**
     * Height divided by this gives the top and bottom inset of the background. For example, height
     * 56 gives an inset of 10, so the background spans y 10..46.
     */
    private static final float HEIGHT_BACKGROUND_DRAWABLE_COEFFICIENT = 5.6f;

    private static final float NOTCH_LINE_Y_COORDINATE_COEFFICIENT = 3f / 7f;

    private static final float NOTCH_TEXT_Y_COORDINATE_COEFFICIENT = 19f / 32f;

    private static final float NOTCH_TEXT_SIZE_COEFFICIENT = 4.5f;

    private static final float RING_WIDTH_COEFFICIENT = 3f;

    private static final int BACKGROUND_SHADOW_THICKNESS = 2;

    private static final int MAX_CHILD_AGE = 24;

    private static final int TEXT_INNER_RING_ADDITIONAL_SIZE = 3;

    private int stageColor;

    private int stageMinMonth;

    private int stageMaxMonth;

    private int childAge;

    private int sideOffset;

    /**
     * Sized MAX_CHILD_AGE + 1 so that indices 0..24 exist. childAge, stageMinMonth and
     * stageMaxMonth are used as indices, so they must stay in that range.
     */
    private float[] ageNotchXCoordinates;

    private int lineNotchWidth;

    private Bitmap sliderBitmap;

    private Rect sliderRectSource;

    private Rect sliderRectTarget;

    private Paint paint;

    public StageRulerView(Context context) {
        super(context);

        init(context, null);
    }

    public StageRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    /**
     * setChildAge must run first, because a null minimum falls back to the already clamped
     * childAge. A null maximum becomes MAX_CHILD_AGE.
     */
    public void setAttributes(int childAge, Integer stageMinMonth, Integer stageMaxMonth, int stageColor) {
        setChildAge(childAge);
        setStageMinMonth(stageMinMonth);
        setStageMaxMonth(stageMaxMonth);
        this.stageColor = stageColor;

        invalidate();
        requestFocus();
    }

    private void init(Context context, AttributeSet attrs) {
        final Resources resources = getResources();

        if (attrs == null) {
            this.childAge = 0;
            this.stageMaxMonth = 0;
            this.stageMinMonth = 0;
        } else {
            // Recycled in finally, so the TypedArray is returned even if a read throws.
            TypedArray rulerAttributes = context.obtainStyledAttributes(attrs, R.styleable.StageRulerView);
            try {
                this.childAge = rulerAttributes.getInt(R.styleable.StageRulerView_age, 0);
                this.stageMinMonth = rulerAttributes.getInt(R.styleable.StageRulerView_stage_min_month, 0);
                this.stageMaxMonth = rulerAttributes.getInt(R.styleable.StageRulerView_stage_max_month, 0);
            } finally {
                rulerAttributes.recycle();
            }
        }

        lineNotchWidth = resources.getDimensionPixelSize(R.dimen.line_notch_width);
        sideOffset = resources.getDimensionPixelOffset(R.dimen.theme_background_second_offset);
        // Decoded once here; onDraw only scales it. The source rect covers the whole bitmap.
        sliderBitmap = BitmapFactory.decodeResource(resources, R.drawable.old_bar_slider);
        sliderRectSource = new Rect(0, 0, sliderBitmap.getWidth(), sliderBitmap.getHeight());
        sliderRectTarget = new Rect();
        paint = new Paint();
        ageNotchXCoordinates = new float[MAX_CHILD_AGE + 1];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        // вычисляем ширину слайдера по его высоте из графических ресурсов
        final int sliderTargetWidth = calculateSliderTargetWidth(sliderBitmap.getWidth(), sliderBitmap.getHeight(), height);
        final int rulerWidth = width - 2 * sideOffset;

        // XML attributes skip the clamping setters. This orders min and max and pulls childAge
        // into the stage before they index ageNotchXCoordinates.
        validateAttributesValues();

        paint.reset();
        paint.setAntiAlias(true);

        // если цвет стадии неизвестен
        // то задаем синий
        stageColor = stageColor == 0 ? Color.BLUE : stageColor;
        // делаем более светлый оттенок цвета стадии
        // для регулятора
        stageColor = UIUtils.shiftColor(stageColor, 255, 0, 0, 0);

        // Integer division; the fraction is dropped. With rulerWidth 500 and lineNotchWidth 2,
        // (500 - 24) / 13 gives 36, not 36.6. The leftover pixels stay right of the last cell.
        final float notchCellWidth = (rulerWidth - RULER_NOTCH_LINE_COUNT * lineNotchWidth) / RULER_DIGIT_COUNT;
        // рисуем фон линейки
        NinePatchDrawable fondDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.old_bar_fond);
        fondDrawable.setBounds(sideOffset, (int) (height / HEIGHT_BACKGROUND_DRAWABLE_COEFFICIENT),
                width - sideOffset, (int) (height - height / HEIGHT_BACKGROUND_DRAWABLE_COEFFICIENT));
        fondDrawable.draw(canvas);
        // заполняем массив координат отметок в месяцах
        initNotchXCoordinates(notchCellWidth);
        // учитываем движение слайдера на целую ячейку шкалы (notchCellWidth) при рисовании полоски стадии
        final int stageMinMonthBound = calculateStageColorLeftBound((int) notchCellWidth);
        final int stageMaxMonthBound = calculateStageColorRightBound((int) notchCellWidth);
        // Для эстетичного вида стадии смещаем ее границы на два пикселя, если она упирается в границы линейки.
        final int stageLeftIndent = stageMinMonth == 0 ? BACKGROUND_SHADOW_THICKNESS : 0;
        final int stageRightIndent = stageMaxMonth == MAX_CHILD_AGE ? BACKGROUND_SHADOW_THICKNESS : 0;
        // рисуем полосу стадии
        paint.setColor(stageColor);
        canvas.drawRect(stageMinMonthBound + stageLeftIndent,
                height / HEIGHT_BACKGROUND_DRAWABLE_COEFFICIENT + BACKGROUND_SHADOW_THICKNESS,
                stageMaxMonthBound - stageRightIndent,
                height - height / HEIGHT_BACKGROUND_DRAWABLE_COEFFICIENT - BACKGROUND_SHADOW_THICKNESS, paint);
        // рисуем цифры и палочки линейки
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(height / NOTCH_TEXT_SIZE_COEFFICIENT);
        // Drawing order sets overlap: background, stage band, digits and notches, outline, colored
        // circle, age text, then the slider on top.
        for (int i = 0; i <= MAX_CHILD_AGE; i++) {
            if (i % 2 == 0) {
                canvas.drawText(String.valueOf(i), ageNotchXCoordinates[i], height
                        * NOTCH_TEXT_Y_COORDINATE_COEFFICIENT, paint);
            } else {
                // For odd months the stored x is the notch's right edge, so the bar spans x -
                // lineNotchWidth to x. Vertically it spans 3/7 to 4/7 of the height.
                RectF barRect = new RectF(ageNotchXCoordinates[i] - lineNotchWidth,
                        height * NOTCH_LINE_Y_COORDINATE_COEFFICIENT, ageNotchXCoordinates[i], height
                                - height * NOTCH_LINE_Y_COORDINATE_COEFFICIENT);
                canvas.drawRect(barRect, paint);
            }
        }

        // рисуем линейку
        NinePatchDrawable outlineDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.old_bar_outline);
        outlineDrawable.setBounds(sideOffset, (int) (height / HEIGHT_BACKGROUND_DRAWABLE_COEFFICIENT), width - sideOffset,
                (int) (height - height / HEIGHT_BACKGROUND_DRAWABLE_COEFFICIENT));

        outlineDrawable.draw(canvas);
        // Needs ageNotchXCoordinates filled in this pass, so it must follow initNotchXCoordinates.
        sliderRectTarget.set(calculateSliderTargetBounds(sliderBitmap.getWidth(), sliderBitmap.getHeight(),
                (int) notchCellWidth, height));
        // рисуем цветной фон для текста возраста (возможно перекрывает граничные цифры и части вертикальных полос)
        paint.setColor(stageColor);
        // The radius uses the height-based width from calculateSliderTargetWidth, not the rect
        // width. A rect width of 60 and sliderTargetWidth 45 give (60 - 15) / 2 = 22.5.
        canvas.drawCircle(ageNotchXCoordinates[childAge], height / 2,
                (sliderRectTarget.right - sliderRectTarget.left - sliderTargetWidth / RING_WIDTH_COEFFICIENT) / 2f, paint);
        // рисуем текст возраста
        paint.setColor(Color.WHITE);
        paint.setTextSize(height / NOTCH_TEXT_SIZE_COEFFICIENT + TEXT_INNER_RING_ADDITIONAL_SIZE);
        paint.setFakeBoldText(true);
        canvas.drawText(String.valueOf(childAge), ageNotchXCoordinates[childAge], height *
                NOTCH_TEXT_Y_COORDINATE_COEFFICIENT, paint);
        // рисуем кружок-слайдер
        paint.setFilterBitmap(true);
        canvas.drawBitmap(sliderBitmap, sliderRectSource, sliderRectTarget, paint);
    }

    private void validateAttributesValues() {
        // Проверяется корректность атрибутов:
        //  - stageMinMonth<=stageMaxMonth
        //  - childAge не больше 24 и в пределах от stageMinMonth до stageMaxMonth

        stageMaxMonth = stageMaxMonth >= stageMinMonth ? stageMaxMonth : stageMinMonth;
        stageMinMonth = stageMinMonth <= stageMaxMonth ? stageMinMonth : stageMaxMonth;

        childAge = childAge > MAX_CHILD_AGE ? MAX_CHILD_AGE : childAge;
        childAge = childAge >= stageMinMonth ? childAge : stageMinMonth;
        childAge = childAge <= stageMaxMonth ? childAge : stageMaxMonth;
    }

    /**
     * Заполняет массив {@link #ageNotchXCoordinates}.
     *
     * @param notchCellWidth ширина стандартной ячейки, равной а-ждь-надцать (возрасту) ячеек.
     */
    private void initNotchXCoordinates(float notchCellWidth) {
        float rollingSpaceWidth = sideOffset;
        for (int i = 0; i <= MAX_CHILD_AGE; i++) {
            if (i % 2 == 0) {
                rollingSpaceWidth += notchCellWidth / 2;
                ageNotchXCoordinates[i] = rollingSpaceWidth;
                rollingSpaceWidth += notchCellWidth / 2;
            } else {
                rollingSpaceWidth += lineNotchWidth;
                ageNotchXCoordinates[i] = rollingSpaceWidth;
            }
        }
    }

    /**
     * Вычисляет левый отступ цветной полосы стадии
     *
     * @param notchCellWidth ширина стандартной ячейки, равной а-ждь-надцать (возрасту) ячеек.
     * @return левый отступ цветной полосы стадии.
     */
    private int calculateStageColorLeftBound(int notchCellWidth){
        return stageMinMonth % 2 == 0 ? Math.round(ageNotchXCoordinates[stageMinMonth] - notchCellWidth / 2) :
                Math.round(ageNotchXCoordinates[stageMinMonth]);
    }

    /**
     * Вычисляет правый отступ цветной полосы стадии
     *
     * @param notchCellWidth ширина стандартной ячейки, равной а-ждь-надцать (возрасту) ячеек.
     * @return правый отступ цветной полосы стадии.
     */
    private int calculateStageColorRightBound(int notchCellWidth){
        return stageMaxMonth % 2 == 0 ? Math.round(ageNotchXCoordinates[stageMaxMonth] + notchCellWidth / 2) :
                Math.round(ageNotchXCoordinates[stageMaxMonth]);
    }

    /**
     * A null minimum starts the stage at the current childAge. Other values are clamped to
     * 0..MAX_CHILD_AGE.
     */
    private void setStageMinMonth(Integer stageMinMonth) {
        if (stageMinMonth == null) {
            this.stageMinMonth = childAge;
        } else if (stageMinMonth < 0) {
            this.stageMinMonth = 0;
        } else if (stageMinMonth > MAX_CHILD_AGE) {
            this.stageMinMonth = MAX_CHILD_AGE;
        } else {
            this.stageMinMonth = stageMinMonth;
        }
    }

    private void setStageMaxMonth(Integer stageMaxMonth) {
        if (stageMaxMonth == null) {
            this.stageMaxMonth = MAX_CHILD_AGE;
        } else if (stageMaxMonth < 0) {
            this.stageMaxMonth = 0;
        } else if (stageMaxMonth > MAX_CHILD_AGE) {
            this.stageMaxMonth = MAX_CHILD_AGE;
        } else {
            this.stageMaxMonth = stageMaxMonth;
        }
    }

    /**
     * Clamped to 0..MAX_CHILD_AGE because the value indexes ageNotchXCoordinates.
     */
    private void setChildAge(int childAge) {
        if (childAge < 0) {
            this.childAge = 0;
        } else if (childAge > MAX_CHILD_AGE) {
            this.childAge = MAX_CHILD_AGE;
        } else {
            this.childAge = childAge;
        }
    }

    /**
     * Вычисляет ширину слайдера по его высоте из графических ресурсов.
     *
     * @param sliderSourceWidth  ширина слайдера из графических ресурсов.
     * @param sliderSourceHeight высота слайдера из графических ресурсов.
     * @param sliderTargetHeight высота слайдера для отрисовки на Canvas.
     * @return ширина слайдера для отрисовки на Canvas.
     */
    private int calculateSliderTargetWidth(float sliderSourceWidth, float sliderSourceHeight, float sliderTargetHeight) {
        return (int) (sliderTargetHeight * sliderSourceWidth / sliderSourceHeight);
    }

    /**
     * Вычисляет границу слайдера для отрисовки на Canvas.
     *
     * @param sliderSourceWidth  ширина слайдера из графических ресурсов.
     * @param sliderSourceHeight высота слайдера из графических ресурсов.
     * @param notchCellWidth   ширина стандартной ячейки, равной а-ждь-надцать (возрасту) ячеек.
     * @param backgroundHeight   высота фона линейки.
     * @return границу слайдера для отрисовки на Canvas.
     */
    private Rect calculateSliderTargetBounds(int sliderSourceWidth, int sliderSourceHeight,
                                             int notchCellWidth, int backgroundHeight) {
        int sliderTargetWidth = 2 * notchCellWidth;
        int sliderTargetHeight = backgroundHeight;

        if (sliderSourceWidth * sliderTargetHeight > sliderSourceHeight * sliderTargetWidth) {
            // если в исходном изображении слайдера ширина больше высоты с учетом масштабируемых величин(высота фона линейки
            // sliderTargetHeight и двух ячеек шкалы)
            // то используем при выводе полную ширину из масштабируемых величин(удвоенная ячейка шкалы sliderTargetWidth)
            sliderTargetHeight = sliderSourceHeight * sliderTargetWidth / sliderSourceWidth;
        } else {
            // иначе - полную высоту из масштабируемых величин(высота backgroundHeight)
            sliderTargetWidth = sliderSourceWidth * sliderTargetHeight / sliderSourceHeight;
        }

        return new Rect(Math.round(ageNotchXCoordinates[childAge] - (sliderTargetWidth) / 2), 0,
                Math.round(ageNotchXCoordinates[childAge] + sliderTargetWidth / 2),
                sliderTargetHeight);
    }
}
