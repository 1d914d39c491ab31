package com.bradarel.model;

/**
 * The reply of occupying a login QR code (occupyQrCode): {"result":{"result":n}}, where -1 means
 * the code is held for this user and -72 that it has expired.
 */
public class QRCodeToken {
    public Result result;
}
