package com.selnotia.view;

/**
 * State that a view keeps for the sheet it shows; a view makes its own when it is created.
 */
public class ViewState
{
}
