// Stand-in for the Nacos client's checked exception.
package com.alibaba.nacos.api.exception;

public class NacosException extends Exception {
}
