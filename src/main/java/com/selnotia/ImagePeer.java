package com.selnotia;

/**
 * The peer of an image view. An image view is bound to no sheet model: the surfaces it is given
 * paint in the format environment of the source it shows.
 */
public class ImagePeer extends ViewPeer
{
}
