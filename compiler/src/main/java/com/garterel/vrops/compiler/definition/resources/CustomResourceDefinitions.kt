package com.garterel.vrops.compiler.definition.resources
