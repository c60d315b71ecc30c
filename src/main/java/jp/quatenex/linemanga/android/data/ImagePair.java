/*
 * Groups two images shown side by side, along with their decoded bitmaps and Picasso targets for
 * each side. Lombok's @Data generates accessors, equals, hashCode and toString. The constructor
 * sets only the two images, so the bitmaps and targets start null and are set later.
 */
package jp.quatenex.linemanga.android.data;

import android.graphics.Bitmap;

import com.squareup.picasso.Target;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * callSuper false makes equals and hashCode compare only this class's fields and ignore anything
 * in BaseImageItem.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ImagePair extends BaseImageItem implements Serializable {
    
    private static final long serialVersionUID = 2526185958037610029L;
	@Getter(AccessLevel.PUBLIC)
	@Setter(AccessLevel.PUBLIC)
    private Image leftImage;
	@Getter(AccessLevel.PUBLIC)
	@Setter(AccessLevel.PUBLIC)
    private Image rightImage;

	@Getter(AccessLevel.PUBLIC)
	@Setter(AccessLevel.PUBLIC)
    private Bitmap leftBitmap;
	@Getter(AccessLevel.PUBLIC)
	@Setter(AccessLevel.PUBLIC)
    private Bitmap rightBitmap;

	@Getter(AccessLevel.PUBLIC)
	@Setter(AccessLevel.PUBLIC)
    private Target leftTarget;
	@Getter(AccessLevel.PUBLIC)
	@Setter(AccessLevel.PUBLIC)
    private Target rightTarget;

    public ImagePair(final Image left, final Image right) {
        this.leftImage = left;
        this.rightImage = right;
    }

}
