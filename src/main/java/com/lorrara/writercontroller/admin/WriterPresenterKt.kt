package com.lorrara.writercontroller.admin
