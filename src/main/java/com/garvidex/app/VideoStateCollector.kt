package com.garvidex.app
