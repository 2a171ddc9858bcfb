package jp.belvetro;

/**
 * 画像のライブ壁紙
 * <p>
 * Hands LiveWallPaper its images: two sets of five placeholders.
 */
public class ImageWallPaper extends LiveWallPaper
{
	public ImageWallPaper()
	{
		Images = new int[] {
			R.drawable.image0, R.drawable.image1, R.drawable.image2, R.drawable.image3, R.drawable.image4,
			R.drawable.image5, R.drawable.image6, R.drawable.image7, R.drawable.image8, R.drawable.image9 };
	}
}
