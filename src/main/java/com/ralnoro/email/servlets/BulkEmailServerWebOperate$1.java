package com.ralnoro.email.servlets;

/* Synthetic class */
class BulkEmailServerWebOperate$1 {
}
