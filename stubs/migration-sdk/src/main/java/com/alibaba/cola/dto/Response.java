// Stand-in for COLA's com.alibaba.cola.dto.Response (only named as a return type by the project).
package com.alibaba.cola.dto;

/**
 * Empty here, unlike COLA's Response, which carries a success flag and an error code and message.
 */
public class Response {
}
