package galbeto.animation;

/**
 * Maps a pixel of the drawing view to the model point drawn there.
 */
public interface CoordinateConverter
{
  void pixelToModel(float x, float y, float[] model);
}
