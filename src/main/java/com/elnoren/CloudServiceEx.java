package com.elnoren;

/**
 * 以 fromJCXT 打开的书所用的云笔记服务，与 CloudService 相同
 */
public class CloudServiceEx extends CloudService {
}
