package com.garterel.vrops.compiler.execution.configuration.resources
