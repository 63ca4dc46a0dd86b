package com.ralnoro.email.client.response;
