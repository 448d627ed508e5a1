package com.selnotia.registry;

public class CommentRef {
}
