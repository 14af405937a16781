/*
 * Plain mutable width and height pair with a static factory; the nested image-size subclass only
 * forwards to the same constructor.
 */
package com.pelvara.instaframe4u.common.struct;

public class TPSize
{
    public int width;
    public int height;

    public TPSize(int _width, int _height)
    {
        width = _width;
        height = _height;
    }

    public static TPSize makeSize(int _width, int _height)
    {
        return new TPSize(_width, _height);
    }

    public static class TPImageSize extends TPSize
    {
        public TPImageSize(int width, int height)
        {
            super(width, height);
        }
    }
}
