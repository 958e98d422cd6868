/*
 * Turns a photo of a vehicle registration document into OCR text plus a JSON layout of positioned
 * text segments. A URI is first decoded into a bitmap whose longer side is capped at MAX_EDGE. On
 * the older decode path the bitmap is also turned upright from its EXIF data. read(Bitmap, mode)
 * then runs ML Kit recognition, tries 90, 270 and 180 degree rotations when the text scores low,
 * and may apply a further correction taken from line angles. In "registration-full" mode it also
 * reads the right part of wide images. Segments from every pass go into one shared JSONArray
 * through append and add, which skip near-duplicates; refineVehicleFields then crops, enlarges and
 * re-reads regions around the make line and maps their coordinates back into the full image.
 */
package ch.pelsavia.pro.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RegistrationReader
{
    /**
     * Longest edge in pixels the decoded photo may have; both decode paths scale down toward it.
     */
    static final int MAX_EDGE = 3200;
    /**
     * Case-insensitive label words; score counts distinct lowercased matches, so a label seen
     * twice counts once.
     */
    private static final Pattern FIELDS = Pattern.compile("(?i)marke|marque|marca|fahrgestell|ch[âa]ssis|telaio|stammnummer|matricul|matricol|typengenehmigung|réception|approvazione|inverkehrsetzung|circulation|circolazione|schild|plaque|targa");
    /**
     * Seventeen digits or capitals, excluding I, O and Q, between word boundaries; score matches
     * it against uppercased text.
     */
    private static final Pattern VIN = Pattern.compile("\\b[A-HJ-NPR-Z0-9]{17}\\b");

    private RegistrationReader() { }

    /**
     * The decoded bitmap is recycled after recognition whether read returns or throws, so it never
     * escapes this method.
     */
    static JSONObject read(Context context, Uri uri, String mode) throws Exception
    {
        Bitmap bitmap = decode(context, uri);
        try { return read(bitmap, mode); }
        finally { bitmap.recycle(); }
    }

    static Bitmap decode(Context context, Uri uri) throws Exception
    {
        if (Build.VERSION.SDK_INT >= 28)
        {
            ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), uri);
            return ImageDecoder.decodeBitmap(source, (decoder, info, nativeSource) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                // For example, 6400x4800 gives scale 3200/6400 = 0.5 and a target of 3200x2400.
                // Smaller images keep scale 1 because of the min with 1f, so they are never
                // enlarged.
                float scale = Math.min(1f, MAX_EDGE / (float) Math.max(width, height));
                // Math.max(1, ...) keeps a very thin image from getting a zero dimension.
                decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
                // Requests a software bitmap so the later createBitmap crops and rotations and the
                // Canvas in detail can read its pixels.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        }

        // The first pass reads only dimensions and consumes the stream, so the real decode opens a
        // fresh stream.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri))
        {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Doubles the sample size until the longer side divided by it fits. For example, 7000 px
        // gives 7000/2 = 3500, still over 3200, so the size becomes 4 and the result is 1750 px.
        bounds.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > MAX_EDGE) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream input = context.getContentResolver().openInputStream(uri))
        {
            bitmap = BitmapFactory.decodeStream(input, null, bounds);
        }
        // A failed decode ends here with an exception instead of returning a null bitmap.
        if (bitmap == null) throw new Exception("Photo illisible.");

        // EXIF is read from a third stream because the decoded bitmap carries no orientation.
        int orientation;
        try (InputStream input = context.getContentResolver().openInputStream(uri))
        {
            orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        Matrix matrix = new Matrix();
        switch (orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            // Transpose and transverse combine a rotation with a horizontal mirror applied after
            // it.
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
        }
        // The matrix stays identity for normal orientation and for any unlisted value, so no copy
        // is made.
        if (!matrix.isIdentity())
        {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can hand back its source object, so the original is recycled only when
            // a new bitmap was produced.
            if (rotated != bitmap) bitmap.recycle();
            bitmap = rotated;
        }
        return bitmap;
    }

    /**
     * Returns {"text", "layout"}. The caller's bitmap is never recycled here; only the rotated or
     * corrected copies held in current are. A recognizer is created per call and closed in
     * finally.
     */
    static JSONObject read(Bitmap bitmap, String mode) throws Exception
    {
        Bitmap current = bitmap;
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        try
        {
            Text text = recognize(recognizer, bitmap);
            int score = score(text);
            // A score under 7 triggers rotation retries. For example, two labels give 4 and are
            // retried, while a VIN match alone gives 8 and is not.
            if (score < 7)
            {
                // Each angle rotates the original bitmap, not current. The copy with the best
                // score is kept, and reaching 10 stops further tries.
                for (int angle : new int[] { 90, 270, 180 })
                {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(angle);
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    Text rotatedText;
                    try { rotatedText = recognize(recognizer, rotated); }
                    catch (Exception error) { rotated.recycle(); throw error; }
                    int rotatedScore = score(rotatedText);
                    if (rotatedScore > score)
                    {
                        if (current != bitmap) current.recycle();
                        current = rotated;
                        text = rotatedText;
                        score = rotatedScore;
                    }
                    else rotated.recycle();
                    if (score >= 10) break;
                }
            }

            // Applies a line-angle correction on top of the chosen rotation, and replaces the text
            // with a re-read of the corrected image.
            int correction = orientationCorrection(text);
            if (correction != 0)
            {
                Matrix matrix = new Matrix();
                matrix.setRotate(correction);
                Bitmap corrected = Bitmap.createBitmap(current, 0, 0, current.getWidth(), current.getHeight(), matrix, true);
                try { text = recognize(recognizer, corrected); }
                catch (Exception error) { corrected.recycle(); throw error; }
                if (current != bitmap) current.recycle();
                current = corrected;
            }

            JSONArray lines = new JSONArray();
            // Coordinates refer to current itself, which is why the layout reports current's size
            // and a rotation of 0.
            append(lines, text, 0, 0);
            // Applies only to images wider than 1.12 times their height. The right part, from 48%
            // of the width onward, is read alone and its boxes are shifted by offset; add drops
            // segments the full read already found.
            if ("registration-full".equals(mode) && current.getWidth() > current.getHeight() * 1.12)
            {
                int offset = Math.round(current.getWidth() * 0.48f);
                Bitmap right = Bitmap.createBitmap(current, offset, 0, current.getWidth() - offset, current.getHeight());
                try { append(lines, recognize(recognizer, right), offset, 0); }
                finally { right.recycle(); }
            }
            try { refineVehicleFields(recognizer, current, text, lines); }
            catch (Exception ignored) { /* The main OCR result is kept if the detail pass fails. */ }
            StringBuilder joined = new StringBuilder();
            // The joined text is built after the detail passes, so detail segments also appear in
            // "text", one per line in array order.
            for (int i = 0; i < lines.length(); i++) joined.append(lines.getJSONObject(i).getString("text")).append('\n');
            JSONObject layout = new JSONObject().put("width", current.getWidth()).put("height", current.getHeight())
                .put("rotation", 0).put("mode", mode).put("lines", lines);
            return new JSONObject().put("text", joined.toString()).put("layout", layout);
        }
        finally
        {
            if (current != bitmap) current.recycle();
            recognizer.close();
        }
    }

    /**
     * Blocks up to 30 seconds and throws on failure or timeout. Tasks.await may not be called on
     * the main thread, so read belongs on a background thread.
     */
    private static Text recognize(TextRecognizer recognizer, Bitmap bitmap) throws Exception
    {
        return Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)), 30, TimeUnit.SECONDS);
    }

    /**
     * Scores an orientation: 2 per distinct label capped at 12, plus 8 for a VIN-shaped token,
     * plus 4 for a plate-like token. For example, three labels and a VIN give 6 + 8 = 14.
     */
    private static int score(Text text)
    {
        String value = text.getText();
        Set<String> labels = new HashSet<>();
        Matcher fields = FIELDS.matcher(value);
        while (fields.find()) labels.add(fields.group().toLowerCase(Locale.ROOT));
        int score = Math.min(12, labels.size() * 2);
        if (VIN.matcher(value.toUpperCase(Locale.ROOT)).find()) score += 8;
        // Matches a listed two-letter code, an optional space or hyphen, then 1 to 6 digits; for
        // example, "ZH 12345" adds 4. The pattern is compiled on every call.
        return Pattern.compile("\\b(?:AG|AI|AR|BE|BL|BS|FR|GE|GL|GR|JU|LU|NE|NW|OW|SG|SH|SO|SZ|TG|TI|UR|VD|VS|ZG|ZH)\\s*[- ]?\\s*\\d{1,6}\\b")
            .matcher(value.toUpperCase(Locale.ROOT)).find() ? score + 4 : score;
    }

    /**
     * Returns -90, -180 or -270 when more than 60% of the weighted text lies in lines whose angle
     * rounds to the same nonzero quarter turn; otherwise returns 0.
     */
    private static int orientationCorrection(Text text)
    {
        int[] weights = new int[4];
        int total = 0;
        for (Text.TextBlock block : text.getTextBlocks())
        {
            for (Text.Line line : block.getLines())
            {
                // Rounds to quarter turns and folds negatives into 0..3: -88° gives -1, which
                // becomes 3, and 175° gives 2. Each line's weight is capped at 40 characters, so
                // one long line cannot dominate.
                int angle = Math.round(line.getAngle() / 90f);
                angle = (angle + 4) % 4;
                int weight = Math.min(40, line.getText().length());
                weights[angle] += weight;
                total += weight;
            }
        }
        int dominant = 0;
        for (int i = 1; i < weights.length; i++) if (weights[i] > weights[dominant]) dominant = i;
        // For example, weights {10, 70, 0, 20} give dominant 1, and 70 > 0.6 × 100, so the result
        // is -90. Ties keep the lower index.
        return total > 0 && weights[dominant] > total * 0.60 && dominant != 0 ? -dominant * 90 : 0;
    }

    /**
     * NFD splits accented letters, and removing the combining marks lets "Citroën" match
     * "citroen".
     */
    private static String folded(String value)
    {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Picks the tallest line that starts with a listed make. Up to three detail passes follow:
     * around the make, a band below it for the VIN, and at the approval label. Each pass appends
     * to baseLines, and without a make nothing is added.
     */
    private static void refineVehicleFields(TextRecognizer recognizer, Bitmap bitmap, Text baseText, JSONArray baseLines) throws Exception
    {
        Pattern makePattern = Pattern.compile("(?i)^(?:alfa\\s+romeo|aston\\s+martin|mercedes[- ]?benz|land\\s+rover|rolls[- ]royce|volkswagen|mitsubishi|chevrolet|citroen|daihatsu|hyundai|renault|peugeot|porsche|skoda|toyota|suzuki|subaru|nissan|mazda|honda|volvo|isuzu|iveco|scania|lexus|dacia|smart|tesla|cupra|dodge|saab|jeep|fiat|ford|opel|audi|seat|mini|bmw|man|daf|kia|vw|ds)\\b");
        List<Text.Line> lines = new ArrayList<>();
        Text.Line make = null;
        for (Text.TextBlock block : baseText.getTextBlocks())
        for (Text.Line line : block.getLines())
        {
            lines.add(line);
            Rect box = line.getBoundingBox();
            // When several lines match, the taller box wins, so a large printed make beats smaller
            // mentions.
            if (box != null && makePattern.matcher(folded(line.getText())).find()
                && (make == null || box.height() > make.getBoundingBox().height())) make = line;
        }
        if (make == null) return;
        Rect makeBox = make.getBoundingBox();
        int h = makeBox.height();
        int width = bitmap.getWidth();
        // Uses a margin of half a line height. The right edge reaches the make width plus five
        // heights or 3/5 of the image, whichever is larger, clamped to the image. For example,
        // h=40, left=200, make width 300 and image 2000 give min(2000, 200 + max(500, 1200)) =
        // 1400.
        detail(recognizer, bitmap, baseLines, new Rect(makeBox.left - h / 2, makeBox.top - h / 2, Math.min(width, makeBox.left + Math.max(makeBox.width() + h * 5, width * 3 / 5)), makeBox.bottom + h / 2), "make", h);

        // VIN rows lie below the make line; labels to the left narrow the band.
        int vinTop = makeBox.top + h * 3 / 2, vinBottom = makeBox.top + h * 9 / 2;
        Text.Line approval = null;
        for (Text.Line line : lines)
        {
            Rect box = line.getBoundingBox();
            // Only lines starting left of the make and not above its top count as labels.
            if (box == null || box.left >= makeBox.left || box.top < makeBox.top) continue;
            String value = folded(line.getText());
            // matches needs the whole string, so the leading and trailing .* let the fragment sit
            // anywhere. A chassis label may raise the band top and a body label may pull its
            // bottom up.
            if (value.matches(".*(?:fahrgest|chassis|telaio).*?") && box.top < makeBox.bottom + h * 6)
                vinTop = Math.min(vinTop, box.top - h / 3);
            if (value.matches(".*(?:kaross|carross|carroz).*?") && box.top > makeBox.bottom + h && box.top < makeBox.bottom + h * 7)
                vinBottom = Math.min(vinBottom, box.top);
            // Keeps the topmost line more than two heights below the make that contains one of
            // these fragments, including clipped spellings.
            if (value.matches(".*(?:typengen|ypengen|nehmig|nemig|enemig|reception.*type|recapion.*type|approvaz).*?") && box.top > makeBox.bottom + h * 2
                && (approval == null || box.top < approval.getBoundingBox().top)) approval = line;
        }
        detail(recognizer, bitmap, baseLines, new Rect(makeBox.left - h / 2, vinTop, Math.min(width, makeBox.left + Math.max(makeBox.width() + h * 5, width * 3 / 5)), vinBottom), "vin", h);

        if (approval != null)
        {
            Rect box = approval.getBoundingBox();
            int ah = box.height();
            // The box starts half a label height left of and above the label and reaches five
            // label heights down; its right edge is still measured from the make's left side.
            detail(recognizer, bitmap, baseLines, new Rect(box.left - ah / 2, box.top - ah / 2, Math.min(width, makeBox.left + Math.max(h * 7, width / 4)), box.top + ah * 5), "approval", ah);
        }
    }

    /**
     * Crops source, enlarges it and raises its contrast, re-reads it, and merges new segments into
     * output in full-image coordinates.
     */
    private static void detail(TextRecognizer recognizer, Bitmap bitmap, JSONArray output, Rect source, String pass, int minHeight) throws Exception
    {
        // intersect clamps source to the bitmap in place. Regions outside the bitmap or smaller
        // than 50x20 are skipped.
        if (!source.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || source.width() < 50 || source.height() < 20) return;
        Bitmap crop = Bitmap.createBitmap(bitmap, source.left, source.top, source.width(), source.height());
        // Small text (minHeight under 35) is scaled 2x, otherwise 1.5x, but never past 2200 px
        // wide. For example, a crop 1400 wide with h 40 gets min(1.5, 1.571) = 1.5, and a crop
        // wider than 2200 is shrunk.
        float factor = Math.min(minHeight < 35 ? 2f : 1.5f, 2200f / crop.getWidth());
        int scaledWidth = Math.max(1, Math.round(crop.getWidth() * factor));
        int scaledHeight = Math.max(1, Math.round(crop.getHeight() * factor));
        // A 40 px white margin surrounds the enlarged crop.
        int padding = 40;
        Bitmap enlarged = Bitmap.createBitmap(scaledWidth + padding * 2, scaledHeight + padding * 2, Bitmap.Config.ARGB_8888);
        try
        {
            Canvas canvas = new Canvas(enlarged);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            ColorMatrix matrix = new ColorMatrix();
            // Converts to grayscale, then maps each channel to 1.35 × value - 30: 100 becomes 105,
            // and 200 becomes 240.
            matrix.setSaturation(0);
            matrix.postConcat(new ColorMatrix(new float[] { 1.35f,0,0,0,-30, 0,1.35f,0,0,-30, 0,0,1.35f,0,-30, 0,0,0,1,0 }));
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            canvas.drawBitmap(crop, null, new Rect(padding, padding, padding + scaledWidth, padding + scaledHeight), paint);
            JSONArray detailLines = new JSONArray();
            append(detailLines, recognize(recognizer, enlarged), 0, 0);
            for (int i = 0; i < detailLines.length(); i++)
            {
                JSONObject item = detailLines.getJSONObject(i);
                // Maps back by removing padding, dividing by factor and adding the crop origin.
                // For example, x=340 with factor 1.5 gives 200 + source.left.
                int x = source.left + Math.round((item.getInt("x") - padding) / factor);
                int y = source.top + Math.round((item.getInt("y") - padding) / factor);
                item.put("x", x).put("y", y)
                    .put("w", Math.max(1, Math.round(item.getInt("w") / factor)))
                    .put("h", Math.max(1, Math.round(item.getInt("h") / factor)))
                    .put("detail", true).put("pass", pass);
                boolean duplicate = false;
                for (int j = 0; j < output.length(); j++)
                {
                    JSONObject known = output.getJSONObject(j);
                    // A duplicate has the same text ignoring case within one line height on both
                    // axes. The existing entry is tagged with this pass instead of adding a new
                    // one.
                    if (known.getString("text").equalsIgnoreCase(item.getString("text"))
                        && Math.abs(known.getInt("x") - x) < item.getInt("h")
                        && Math.abs(known.getInt("y") - y) < item.getInt("h"))
                    { known.put("detail", true).put("pass", pass); duplicate = true; break; }
                }
                if (!duplicate) output.put(item);
            }
        }
        finally { enlarged.recycle(); if (crop != bitmap) crop.recycle(); }
    }

    /**
     * Splits each OCR line into segments at wide word gaps and adds them shifted by the offsets.
     */
    private static void append(JSONArray output, Text text, int xOffset, int yOffset) throws JSONException
    {
        for (Text.TextBlock block : text.getTextBlocks())
        {
            for (Text.Line line : block.getLines())
            {
                List<Text.Element> elements = new ArrayList<>(line.getElements());
                // Sorting by left edge lets gaps be measured between neighbours. Elements without
                // a box sort as 0 and are skipped below.
                elements.sort(Comparator.comparingInt(element -> element.getBoundingBox() == null ? 0 : element.getBoundingBox().left));
                StringBuilder words = new StringBuilder();
                Rect phrase = null;
                for (Text.Element element : elements)
                {
                    Rect box = element.getBoundingBox();
                    if (box == null) continue;
                    // Long horizontal gaps split a line into independent OCR segments
                    // while nearby words stay together.
                    if (phrase != null && box.left - phrase.right > Math.max(18f, Math.max(box.height(), phrase.height()) * 1.35f))
                    {
                        // The threshold is max(18, 1.35 × the taller height). Boxes 30 high give
                        // 40.5 px, so a 50 px gap starts a new segment.
                        add(output, words.toString(), phrase, xOffset, yOffset); words.setLength(0); phrase = null;
                    }
                    if (phrase == null) phrase = new Rect(box); else phrase.union(box);
                    if (words.length() > 0) words.append(' ');
                    words.append(element.getText());
                }
                if (phrase != null)
                {
                    add(output, words.toString(), phrase, xOffset, yOffset);
                    continue;
                }
                // The whole line is used only when none of its elements had a box.
                if (line.getBoundingBox() == null) continue;
                add(output, line.getText(), line.getBoundingBox(), xOffset, yOffset);
            }
        }
    }

    /**
     * Appends the shifted segment unless the same text, ignoring case, already lies within max(8,
     * box height) px on both axes.
     */
    private static void add(JSONArray output, String value, Rect box, int xOffset, int yOffset) throws JSONException
    {
        int left = box.left + xOffset, top = box.top + yOffset;
        for (int j = 0; j < output.length(); j++)
        {
            JSONObject known = output.getJSONObject(j);
            if (known.getString("text").equalsIgnoreCase(value)
                && Math.abs(known.getInt("x") - left) < Math.max(8, box.height())
                && Math.abs(known.getInt("y") - top) < Math.max(8, box.height())) return;
        }
        output.put(new JSONObject().put("text", value).put("x", left).put("y", top)
            .put("w", box.width()).put("h", box.height()));
    }
}
