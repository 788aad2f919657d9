/*
 * Declares one operation that pushes image data chosen by a filter and returns an ImgPush.
 */
package com.garralin.imagedb.dataset.service;

import com.garralin.imagedb.dataset.dto.push.ImagePushFilterDTO;
import com.garralin.imagedb.dataset.entity.ImgPush;

public interface ImagePushService {
    ImgPush pushImageData(ImagePushFilterDTO filterDTO);
}
